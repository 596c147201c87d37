/*
 * Plain holder of the three LineBeacon keys read from a beacon. Each field is null until its
 * setter runs, and the setters store values as given, without checking hex or length.
 */
package store;

/**
 * The LineBeacon keys read from the beacon, as hex.
 */
public class LineBeaconStore {
    private String hwid;
    private String vendorKey;
    private String lotKey;

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    public String getLotKey() {
        return lotKey;
    }

    public void setLotKey(String lotKey) {
        this.lotKey = lotKey;
    }
}
