/*
 * Plain record of one cell: radio type and generation names, a long cell id (5G ids exceed the int
 * range), an area code, mcc, mnc, their joined plmn, the operator name and the signal strength.
 */
package cn.jiguang.commons.model;

/**
 * One serving or neighbouring cell as CellInfoParser reads it.
 */
public class CellRecord {
    public int rssi;
    public long cellId;
    public int lac;
    public int mcc;
    public int mnc;
    public String generation;
    public String radioType;
    public String operatorName;
    public String plmn;

    @Override
    public String toString() {
        return "CellRecord{rssi=" + rssi + ", cellId=" + cellId + ", lac=" + lac + ", mcc=" + mcc
                + ", mnc=" + mnc + ", generation=" + generation + ", radioType=" + radioType
                + ", operatorName=" + operatorName + ", plmn=" + plmn + "}";
    }
}
