/*
 * Gathers the adapter's name, address, scan mode and state, four optional LE capability values and
 * a list of peripherals, and turns them into one JSON object. Setters turn null strings into empty
 * text, and toJson hands each peripheral to its own toJson.
 */
package cn.jiguang.commons.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The local adapter and the peripherals of one Bluetooth collection.
 */
public final class BleInfo {
    private String name = "";
    private String address = "";
    private int scanMode;
    private int state;
    /**
     * -1 marks the LE capabilities as not read; toJson checks only this field to decide whether
     * all four keys are written.
     */
    private int le2MPhySupported = -1;
    private int leCodedPhySupported = -1;
    private int leExtendedAdvSupported = -1;
    private int leMaxAdvDataLength = -1;
    private final List peripherals = new ArrayList();

    /**
     * Adapter fields, then the peripherals as their own toJson gives them. The LE capability keys
     * appear only when they were read (API 26+).
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("address", address);
        json.put("scan_mode", scanMode);
        json.put("state", state);
        // The four keys go out together: if le2MPhySupported was set but leMaxAdvDataLength was
        // not, le_max_adv is written as -1.
        if (le2MPhySupported >= 0) {
            json.put("le_2m", le2MPhySupported);
            json.put("le_coded", leCodedPhySupported);
            json.put("le_ext_adv", leExtendedAdvSupported);
            json.put("le_max_adv", leMaxAdvDataLength);
        }
        JSONArray array = new JSONArray();
        for (Object peripheral : peripherals) {
            array.put(((Peripheral) peripheral).toJson());
        }
        json.put("peripherals", array);
        return json;
    }

    public void addPeripheral(Peripheral peripheral) {
        // Null peripherals are dropped so toJson never casts or calls on null.
        if (peripheral != null) {
            peripherals.add(peripheral);
        }
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public void setAddress(String address) {
        this.address = address != null ? address : "";
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setLe2MPhySupported(int le2MPhySupported) {
        this.le2MPhySupported = le2MPhySupported;
    }

    public void setLeCodedPhySupported(int leCodedPhySupported) {
        this.leCodedPhySupported = leCodedPhySupported;
    }

    public void setLeExtendedAdvSupported(int leExtendedAdvSupported) {
        this.leExtendedAdvSupported = leExtendedAdvSupported;
    }

    public void setLeMaxAdvDataLength(int leMaxAdvDataLength) {
        this.leMaxAdvDataLength = leMaxAdvDataLength;
    }
}
