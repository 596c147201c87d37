package config;

import java.util.UUID;

/**
 * The sensor service: its features, and the slots, read one at a time after SLOT_INDEX is
 * written.
 */
public final class SensorUuids {
    public static final UUID SENSOR_SERVICE = ServiceUuids.beacon("3000");
    /** The slot count, then the code of each frame type the beacon supports. */
    public static final UUID FEATURE = ServiceUuids.beacon("3001");
    public static final UUID SLOT_INDEX = ServiceUuids.beacon("3002");
    /** Radio power, advertised power, advertising interval and frame bytes of the slot. */
    public static final UUID SLOT_DATA = ServiceUuids.beacon("3003");
    public static final UUID SLOT_EXTRA = ServiceUuids.beacon("3004");
    public static final UUID SLOT_STATE = ServiceUuids.beacon("3005");
    public static final UUID SLOT_TYPE = ServiceUuids.beacon("3006");
    public static final UUID SETTING = ServiceUuids.beacon("3007");

    private SensorUuids() {
    }
}
