package model;

/**
 * Firmware families; the value rises with the firmware each one names.
 */
public enum FirmwareVersion {
    UNDEFIND(0),
    VERSIONBASE(1),
    VERSION0_9_8(2),
    VERSION0_9_9(3),
    VERSION2_0_0(4),
    VERSION2_2_60(5),
    VERSION2_NEW(6),
    VERSION2_5_X(7),
    VERSIONMAX(8);

    private final int value;

    FirmwareVersion(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
