/*
 * Holds the fields of one Eddystone advertisement, carries them between processes as a Parcelable,
 * and renders them as a compact JSON object. The defaults set by the constructor act as unset
 * markers: -1 flags, Integer.MIN_VALUE power, and empty strings and lists. toJson checks those
 * markers to leave keys out. Setters replace null arguments with empty values so those checks keep
 * working. The parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EddystoneData implements Parcelable {

    private String address;
    /**
     * Stays -1 until set; toJson writes adv_f only when it is 0 or more.
     */
    private int advFlags;
    /**
     * 设备名称
     */
    private String name;
    private List manufacturerIds;
    private String serviceData;
    private List serviceUuids;
    /**
     * 发射功率
     */
    private int txPower;
    private int version;
    /**
     * 主Phy
     */
    private int primaryPhy;
    /**
     * 次Phy
     */
    private int secondaryPhy;
    /**
     * 是否可连接
     */
    private int connectable;
    private List overflowUuids;
    private List solicitUuids;

    /**
     * Strings and lists start empty so toJson can skip them, while version, both phy values and
     * connectable keep Java's 0.
     */
    public EddystoneData() {
        this.address = "";
        this.advFlags = -1;
        this.txPower = Integer.MIN_VALUE;
        this.name = "";
        this.manufacturerIds = new ArrayList();
        this.serviceData = "";
        this.serviceUuids = new ArrayList();
        this.overflowUuids = new ArrayList();
        this.solicitUuids = new ArrayList();
    }

    /**
     * Reads in the same sequence writeToParcel writes, so adding or moving a field on only one
     * side shifts every later value. Manufacturer ids are restored with the Integer class loader,
     * so they are expected to be boxed integers.
     */
    protected EddystoneData(Parcel in) {
        this.address = in.readString();
        this.advFlags = in.readInt();
        this.name = in.readString();
        this.manufacturerIds = new ArrayList();
        in.readList(this.manufacturerIds, Integer.class.getClassLoader());
        this.serviceData = in.readString();
        this.serviceUuids = in.createStringArrayList();
        this.txPower = in.readInt();
        this.version = in.readInt();
        this.primaryPhy = in.readInt();
        this.secondaryPhy = in.readInt();
        this.connectable = in.readInt();
        this.overflowUuids = in.createStringArrayList();
        this.solicitUuids = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.address);
        dest.writeInt(this.advFlags);
        dest.writeString(this.name);
        dest.writeList(this.manufacturerIds);
        dest.writeString(this.serviceData);
        dest.writeStringList(this.serviceUuids);
        dest.writeInt(this.txPower);
        dest.writeInt(this.version);
        dest.writeInt(this.primaryPhy);
        dest.writeInt(this.secondaryPhy);
        dest.writeInt(this.connectable);
        dest.writeStringList(this.overflowUuids);
        dest.writeStringList(this.solicitUuids);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EddystoneData> CREATOR = new Creator<EddystoneData>() {
        @Override
        public EddystoneData createFromParcel(Parcel source) {
            return new EddystoneData(source);
        }

        @Override
        public EddystoneData[] newArray(int size) {
            return new EddystoneData[size];
        }
    };

    /**
     * Builds a JSON object holding only fields that differ from their unset markers, so an
     * instance fresh from the default constructor yields just {"isC":0}. List fields become JSON
     * arrays with elements in list order.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (advFlags >= 0) {
            json.put("adv_f", advFlags);
        }
        if (name != null && !name.isEmpty()) {
            json.put("name", name);
        }
        // A null or empty list adds no key at all rather than an empty array.
        if (manufacturerIds != null && !manufacturerIds.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (Object manufacturerId : manufacturerIds) {
                jsonArray.put(manufacturerId);
            }
            json.put("man_id", jsonArray);
        }
        if (serviceData != null && !serviceData.isEmpty()) {
            json.put("s_data", serviceData);
        }
        if (serviceUuids != null && !serviceUuids.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (Object serviceUuid : serviceUuids) {
                jsonArray.put(serviceUuid);
            }
            json.put("s_uuids", jsonArray);
        }
        // Integer.MIN_VALUE is the only unset value here, so 0 and negative readings are still
        // written, e.g. -59 yields "tpl":-59.
        if (txPower != Integer.MIN_VALUE) {
            json.put("tpl", txPower);
        }

        // Phy values of 0 or below are treated as absent and produce no key.
        if (primaryPhy > 0) {
            json.put("pphy", primaryPhy);
        }

        if (secondaryPhy > 0) {
            json.put("sphy", secondaryPhy);
        }
        // Written unconditionally, so 0 appears even when connectable was never set.
        json.put("isC", connectable);

        if (overflowUuids != null && !overflowUuids.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (Object serviceUuid : overflowUuids) {
                jsonArray.put(serviceUuid);
            }
            json.put("o_uuids_k", jsonArray);
        }
        if (solicitUuids != null && !solicitUuids.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (Object serviceUuid : solicitUuids) {
                jsonArray.put(serviceUuid);
            }
            json.put("s_uuids_k", jsonArray);
        }
        return json;
    }

    public int getAdvFlags() {
        return advFlags;
    }

    public void setAdvFlags(int advFlags) {
        this.advFlags = advFlags;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null becomes an empty string so the field keeps its unset meaning in toJson.
        this.name = name != null ? name : "";
    }

    public List getManufacturerIds() {
        return manufacturerIds;
    }

    public void setManufacturerIds(List manufacturerIds) {
        // The given list is kept by reference, so later changes by the caller show up in the
        // parcel and JSON output.
        this.manufacturerIds = manufacturerIds != null ? manufacturerIds : new ArrayList();
    }

    public String getServiceData() {
        return serviceData;
    }

    public void setServiceData(String serviceData) {
        this.serviceData = serviceData != null ? serviceData : "";
    }

    public List getServiceUuids() {
        return serviceUuids;
    }

    public void setServiceUuids(List serviceUuids) {
        this.serviceUuids = serviceUuids != null ? serviceUuids : new ArrayList();
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public int getPrimaryPhy() {
        return primaryPhy;
    }

    public void setPrimaryPhy(int primaryPhy) {
        this.primaryPhy = primaryPhy;
    }

    public int getSecondaryPhy() {
        return secondaryPhy;
    }

    public void setSecondaryPhy(int secondaryPhy) {
        this.secondaryPhy = secondaryPhy;
    }

    public int getConnectable() {
        return connectable;
    }

    public void setConnectable(int connectable) {
        this.connectable = connectable;
    }

    public List getOverflowUuids() {
        return overflowUuids;
    }

    public List getSolicitUuids() {
        return solicitUuids;
    }

    public void setSolicitUuids(List solicitUuids) {
        this.solicitUuids = solicitUuids != null ? solicitUuids : new ArrayList();
    }
}
