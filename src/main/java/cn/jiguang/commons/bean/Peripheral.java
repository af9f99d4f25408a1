/*
 * Describes one scanned Bluetooth device and carries it across processes as a Parcelable. The
 * description covers identity, signal and advertising details, plus optional nested Eddystone and
 * iBeacon frames. toJson turns it into a JSON object in which the identity fields are always
 * present. Most advertising fields appear only when they differ from the unset markers assigned by
 * the default constructor. String and list setters swap null for empty values, and the nested
 * frames may stay null, in which case their keys are omitted. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Peripheral implements Parcelable {
    /**
     * 设备类型
     */
    private int type;
    private int deviceClass;
    /**
     * Mac地址
     */
    private String address;
    /**
     * 设备名称
     */
    private String name;
    /**
     * 绑定状态
     */
    private int bondState;
    /**
     * 信号强度RSSI
     */
    private int rssi;
    /**
     * 服务 UUID
     */
    private List uuids;
    /**
     * Eddystone检测 帧
     */
    private EddystoneData eddystoneData;
    /**
     * iBeacon 帧
     */
    private IBeaconData iBeaconData;
    /**
     * 扫描来源
     */
    private int source;
    /**
     * 设备的蓝牙模式
     */
    private int bleType;
    /**
     * 发射功率
     */
    private int txPower;

    /**
     * 设备别名
     */
    private String alias;
    /**
     * gap服务的外观值
     */
    private int gapAppearance;

    /**
     * 是否是传统广播
     */
    private int legacy;

    /**
     * 周期性广播间隔
     */
    private int paInterval;
    /**
     * 扩展广播数据状态
     */
    private int dataStatus;
    /**
     * 广播SID
     */
    private String advSid;

    /**
     * 厂商数据
     */
    private String manufacturerData;

    /**
     * LE 连接状态
     */
    private int connectionState;
    /**
     * GATT profile能力指示
     */
    private List serviceCaps;

    /**
     * -1 marks legacy, paInterval, dataStatus and connectionState as unknown, and
     * Integer.MIN_VALUE marks txPower. bondState, source and gapAppearance keep Java's 0, and both
     * beacon frames stay null.
     */
    public Peripheral() {
        this.type = 0;
        this.deviceClass = 0;
        this.address = "";
        this.name = "";
        this.rssi = 0;
        this.uuids = new ArrayList();
        this.bleType = 0;
        this.txPower = Integer.MIN_VALUE;
        this.alias = "";
        this.legacy = -1;
        this.paInterval = -1;
        this.dataStatus = -1;
        this.advSid = "";
        this.manufacturerData = "";
        this.connectionState = -1;
        this.serviceCaps = new ArrayList();
    }

    /**
     * Order mirrors writeToParcel exactly. The nested frames are read with their own class loaders
     * and come back null when null was written. serviceCaps is refilled using the Integer class
     * loader.
     */
    protected Peripheral(Parcel in) {
        this.type = in.readInt();
        this.deviceClass = in.readInt();
        this.address = in.readString();
        this.name = in.readString();
        this.bondState = in.readInt();
        this.rssi = in.readInt();
        this.uuids = in.createStringArrayList();
        this.eddystoneData = in.readParcelable(EddystoneData.class.getClassLoader());
        this.iBeaconData = in.readParcelable(IBeaconData.class.getClassLoader());
        this.source = in.readInt();
        this.bleType = in.readInt();
        this.txPower = in.readInt();
        this.alias = in.readString();
        this.gapAppearance = in.readInt();
        this.legacy = in.readInt();
        this.paInterval = in.readInt();
        this.dataStatus = in.readInt();
        this.advSid = in.readString();
        this.manufacturerData = in.readString();
        this.connectionState = in.readInt();
        this.serviceCaps = new ArrayList();
        in.readList(this.serviceCaps, Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.deviceClass);
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeInt(this.bondState);
        dest.writeInt(this.rssi);
        dest.writeStringList(this.uuids);
        // writeParcelable accepts null, so a device without beacon frames still round-trips
        // through a parcel.
        dest.writeParcelable(this.eddystoneData, flags);
        dest.writeParcelable(this.iBeaconData, flags);
        dest.writeInt(this.source);
        dest.writeInt(this.bleType);
        dest.writeInt(this.txPower);
        dest.writeString(this.alias);
        dest.writeInt(this.gapAppearance);
        dest.writeInt(this.legacy);
        dest.writeInt(this.paInterval);
        dest.writeInt(this.dataStatus);
        dest.writeString(this.advSid);
        dest.writeString(this.manufacturerData);
        dest.writeInt(this.connectionState);
        dest.writeList(this.serviceCaps);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Peripheral> CREATOR = new Creator<Peripheral>() {
        @Override
        public Peripheral createFromParcel(Parcel source) {
            return new Peripheral(source);
        }

        @Override
        public Peripheral[] newArray(int size) {
            return new Peripheral[size];
        }
    };

    /**
     * The identity keys src, type, class, address, name, b_state, rssi and uuids are always
     * written. For example, a default instance gives empty strings for address and name and an
     * empty uuids array. The remaining keys follow the thresholds below.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject peripheral = new JSONObject();

        peripheral.put("src", this.source);
        peripheral.put("type", this.type);
        peripheral.put("class", this.deviceClass);
        // A missing string is written as an empty string rather than JSON null.
        peripheral.put("address", this.address != null ? this.address : "");
        peripheral.put("name", this.name != null ? this.name : "");
        peripheral.put("b_state", this.bondState);
        peripheral.put("rssi", this.rssi);
        JSONArray uuids = new JSONArray();
        if (this.uuids != null) {
            for (Object uuid : this.uuids) {
                // Each element is cast to CharSequence, so a non-text element throws
                // ClassCastException. Null or empty entries are dropped, e.g. ["abc", ""] becomes
                // ["abc"].
                if (!TextUtils.isEmpty((CharSequence) uuid)) {
                    uuids.put(uuid);
                }
            }
        }
        peripheral.put("uuids", uuids);
        // bleType of 0 or below is left out.
        if (this.bleType > 0) {
            peripheral.put("ble_type", this.bleType);
        }
        if (this.txPower != Integer.MIN_VALUE) {
            peripheral.put("tx_pow", this.txPower);
        }

        if (!TextUtils.isEmpty(this.alias)) {
            peripheral.put("alias", this.alias);
        }
        // 0 means no appearance value and is left out.
        if (this.gapAppearance != 0) {
            peripheral.put("gap_a", this.gapAppearance);
        }
        // For legacy, paInterval and dataStatus, the default -1 is skipped while 0 is still
        // written, so "unset" and 0 stay distinguishable in the output.
        if (this.legacy >= 0) {
            peripheral.put("is_leg", this.legacy);
        }
        if (this.paInterval >= 0) {
            peripheral.put("pa_intv", this.paInterval);
        }
        if (this.dataStatus >= 0) {
            peripheral.put("d_stat", this.dataStatus);
        }
        // Empty text and the literal values "255" and "-1" are all skipped; any other text, such
        // as "3", is written as given.
        if (!TextUtils.isEmpty(this.advSid) && !"255".equals(this.advSid) && !"-1".equals(this.advSid)) {
            peripheral.put("adv_sid", this.advSid);
        }

        if (!TextUtils.isEmpty(this.manufacturerData)) {
            peripheral.put("mfg_d", this.manufacturerData);
        }

        // Only strictly positive values are written, so both the -1 default and 0 are omitted.
        if (this.connectionState > 0) {
            peripheral.put("conn_st", this.connectionState);
        }

        if (this.serviceCaps != null && !this.serviceCaps.isEmpty()) {
            JSONArray serviceCaps = new JSONArray();
            for (Object serviceCap : this.serviceCaps) {
                serviceCaps.put(serviceCap);
            }
            peripheral.put("svc_caps", serviceCaps);
        }

        // Nested frames are serialized through their own toJson, and a JSONException thrown there
        // aborts this whole call.
        if (this.eddystoneData != null) {
            peripheral.put("edd", this.eddystoneData.toJson());
        }
        if (this.iBeaconData != null) {
            peripheral.put("iBe", this.iBeaconData.toJson());
        }
        return peripheral;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(int deviceClass) {
        this.deviceClass = deviceClass;
    }

    /**
     * Null becomes an empty string so toJson always has a string to write.
     */
    public void setAddress(String address) {
        this.address = address != null ? address : "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public int getBondState() {
        return bondState;
    }

    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public List getUuids() {
        return uuids;
    }

    /**
     * Null or empty UUIDs are ignored here, matching the filtering toJson applies later.
     */
    public void addUuid(String uuid) {
        if (uuid != null && !uuid.isEmpty()) {
            this.uuids.add(uuid);
        }
    }

    public EddystoneData getEddystoneData() {
        return eddystoneData;
    }

    public void setEddystoneData(EddystoneData eddystoneData) {
        this.eddystoneData = eddystoneData;
    }

    public IBeaconData getIBeaconData() {
        return iBeaconData;
    }

    public void setIBeaconData(IBeaconData iBeaconData) {
        this.iBeaconData = iBeaconData;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getBleType() {
        return bleType;
    }

    public void setBleType(int bleType) {
        this.bleType = bleType;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias != null ? alias : "";
    }

    public int getGapAppearance() {
        return gapAppearance;
    }

    public void setGapAppearance(int gapAppearance) {
        this.gapAppearance = gapAppearance;
    }

    public int getLegacy() {
        return legacy;
    }

    public void setLegacy(int legacy) {
        this.legacy = legacy;
    }

    public int getPaInterval() {
        return paInterval;
    }

    public void setPaInterval(int paInterval) {
        this.paInterval = paInterval;
    }

    public int getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(int dataStatus) {
        this.dataStatus = dataStatus;
    }

    public String getAdvSid() {
        return advSid;
    }

    public void setAdvSid(String advSid) {
        this.advSid = advSid != null ? advSid : "";
    }

    public String getManufacturerData() {
        return manufacturerData;
    }

    public void setManufacturerData(String manufacturerData) {
        this.manufacturerData = manufacturerData != null ? manufacturerData : "";
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public List getServiceCaps() {
        return serviceCaps;
    }

    public void setServiceCaps(List serviceCaps) {
        // The list is kept by reference like in the other list setters; null resets the field to a
        // fresh empty list.
        this.serviceCaps = serviceCaps != null ? serviceCaps : new ArrayList();
    }
}
