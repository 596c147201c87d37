package model;

/**
 * Names under which the LineBeacon key settings wait for their 0x29 acknowledgement.
 */
public final class KeyType {
    public static final String HWIDAndVendorKey = "HWIDAndVendorKey";
    public static final String LotKey = "LotKey";

    private KeyType() {
    }
}
