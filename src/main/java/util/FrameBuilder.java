package util;

import model.FrameType;

import org.json.JSONObject;

/**
 * Tells frame types apart and builds the commands of the connect flow.
 */
public final class FrameBuilder {
    /** Service data UUIDs as the advertisement holds them (little-endian). */
    private static final String EDDYSTONE_UUID = "AAFE";
    private static final String SENSOR_UUID = "F2FF";
    private static final String INFO_UUID = "F1FF";
    /** Service data of the legacy iBeacon: its UUID, then 20 bytes. */
    private static final int LEGACY_IBEACON_LENGTH = 44;
    /** Manufacturer data prefixes: Apple's iBeacon, the AltBeacon code after any company id, GInfo's company id. */
    private static final String IBEACON_PREFIX = "4C000215";
    private static final String ALTBEACON_CODE = "BEAC";
    private static final String GINFO_COMPANY = "FFFF";

    private FrameBuilder() {
    }

    /**
     * The type of one advertisement: iBeacon, AltBeacon and GInfo by their manufacturer data;
     * Info and the legacy iBeacon by their service UUID and length; Eddystone and sensor frames
     * by the frame-type byte that follows their service UUID.
     */
    public static FrameType getFrameType(byte[] scanRecord) {
        JSONObject json = ByteUtils.toJson(scanRecord);
        String manufacturerData = json.optString("manufacturerData");
        String serviceData = json.optString("serviceData");
        if (manufacturerData.startsWith(IBEACON_PREFIX)) {
            return FrameType.FrameiBeacon;
        }
        if (manufacturerData.startsWith(ALTBEACON_CODE, 4)) {
            return FrameType.FrameAltBeacon;
        }
        if (manufacturerData.startsWith(GINFO_COMPANY)) {
            return FrameType.FrameGInfo;
        }
        if (serviceData.startsWith(INFO_UUID)) {
            return serviceData.length() == LEGACY_IBEACON_LENGTH ? FrameType.FrameiBeacon : FrameType.FrameInfo;
        }
        if (serviceData.length() >= 6 && (serviceData.startsWith(EDDYSTONE_UUID) || serviceData.startsWith(SENSOR_UUID))) {
            return FrameType.of(Integer.parseInt(serviceData.substring(4, 6), 16));
        }
        return FrameType.FrameUnknown;
    }

    /**
     * The type of a slot's frame bytes, whose first byte is the frame type.
     */
    public static FrameType frameTypeOf(byte[] slotData) {
        return FrameType.of(slotData[0] & 0xFF);
    }

    /** 32 hex characters in the 8-4-4-4-12 form. */
    public static String toUuid(String hex) {
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20, 32);
    }

    /** Reads of the hwid with the vendor key (0x01) and of the lot key (0x03); 0x29 answers both. */
    public static byte[][] lineBeaconReadCommands() {
        return new byte[][]{
                ByteUtils.buildCommand((byte) 0x29, new byte[]{(byte) 0x01}),
                ByteUtils.buildCommand((byte) 0x29, new byte[]{(byte) 0x03})};
    }

    /** Asks the beacon to ready its sensors; 0x3a answers. */
    public static byte[] readSensorsCommand() {
        return ByteUtils.buildCommand((byte) 0x3a, new byte[]{(byte) 0x00});
    }
}
