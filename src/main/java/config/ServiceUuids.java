package config;

import java.util.UUID;

/**
 * The beacon's services, characteristics and keys. The Device Information service and its
 * characteristics, and the client configuration descriptor, are the standard ones.
 */
public final class ServiceUuids {
    public static final UUID INFO_SERVICE = standard("180a");
    public static final UUID MANUFACTURER = standard("2a29");
    public static final UUID MODEL = standard("2a24");
    public static final UUID HARDWARE = standard("2a27");
    public static final UUID FIRMWARE = standard("2a26");
    public static final UUID MAC_ADDRESS = beacon("1001");
    /** Tells how the OTA characteristic's completions are handled. */
    public static final UUID ACL = beacon("1002");

    /** CONFIG carries the validation value, the auth token, the commands and their notifications. */
    public static final UUID CONFIG_SERVICE = beacon("2000");
    public static final UUID CONFIG_CHARACTERISTIC = beacon("2001");
    public static final UUID NOTIFY_DESCRIPTOR = standard("2902");

    /** The OTA service, and its characteristic whose completions go to BleGattManager's queue. */
    public static final UUID NOTIFY_UUID = beacon("4000");
    public static final UUID QUEUED_CHARACTERISTIC = beacon("4001");
    public static final UUID WRITE_UUID = QUEUED_CHARACTERISTIC;

    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_MODEL = "model";
    public static final String KEY_MAC_ADDRESS = "macAddress";
    public static final String KEY_HARDWARE = "hardware";
    public static final String KEY_FIRMWARE = "firmware";
    public static final String KEY_ACL = "acl";
    /** The ACL value with which OTA completions go to the operation queue. */
    public static final String ACL_QUEUED = "queued";

    /** The validation key of base firmware (0.9.7 and older), and of all later firmware. */
    public static final byte[] legacyKey = {0x1f, 0x0e, 0x3d, 0x2c, 0x5b, 0x4a, 0x79, 0x68,
            (byte) 0x97, (byte) 0x86, (byte) 0xb5, (byte) 0xa4, (byte) 0xd3, (byte) 0xc2, (byte) 0xf1, (byte) 0xe0};
    public static final byte[] defaultKey = {0x62, 0x7e, 0x15, 0x4a, 0x3b, 0x09, 0x58, 0x2d,
            (byte) 0xc4, (byte) 0x91, (byte) 0xe7, (byte) 0xb3, (byte) 0x86, (byte) 0xda, (byte) 0xa0, (byte) 0xff};
    /** The key of the beacon being connected, chosen from its firmware string. */
    public static byte[] currentKey = defaultKey;

    private ServiceUuids() {
    }

    static UUID standard(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    static UUID beacon(String shortUuid) {
        return UUID.fromString("7a3c" + shortUuid + "-4b1d-9e52-c8f0-3d6a2b914e07");
    }
}
