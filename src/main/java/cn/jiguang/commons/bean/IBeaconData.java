/*
 * Immutable holder of one iBeacon frame that Android can flatten into a Parcel and rebuild through
 * CREATOR, and that toJson turns into a four-key object.
 */
package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable iBeacon frame: proximity UUID, major, minor and measured power.
 */
public final class IBeaconData implements Parcelable {
    private final String uuid;
    private final int major;
    private final int minor;
    private final int txPower;

    public IBeaconData(String uuid, int major, int minor, int txPower) {
        // A null UUID is kept as empty text so toJson always writes a string.
        this.uuid = uuid != null ? uuid : "";
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: uuid, major, minor, txPower;
     * changing one order without the other mixes up the values.
     */
    protected IBeaconData(Parcel in) {
        this.uuid = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.txPower = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uuid);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeInt(this.txPower);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public static final Creator<IBeaconData> CREATOR = new Creator<IBeaconData>() {
        @Override
        public IBeaconData createFromParcel(Parcel source) {
            return new IBeaconData(source);
        }

        @Override
        public IBeaconData[] newArray(int size) {
            return new IBeaconData[size];
        }
    };

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uuid", uuid);
        json.put("major", major);
        json.put("minor", minor);
        json.put("tpl", txPower);
        return json;
    }
}
