package model;

/**
 * The kinds of frame a beacon advertises or holds in a slot. The number is the frame-type byte of
 * the frame: Eddystone keeps its published UID 0x00, URL 0x10 and TLM 0x20.
 */
public enum FrameType {
    FrameUID(0x00),
    FrameURL(0x10),
    FrameTLM(0x20),
    FrameInfo(0x40),
    FrameiBeacon(0x50),
    FrameAltBeacon(0x51),
    FrameLineBeacon(0x52),
    FrameGInfo(0x53),
    FrameDeviceInfo(0x60),
    FrameAP(0x61),
    FrameAccSensor(0xA1),
    FrameHTSensor(0xA2),
    FrameTempSensor(0xA3),
    FrameLightSensor(0xA4),
    FramePIRSensor(0xA5),
    FrameForceSensor(0xA6),
    FrameTVOCSensor(0xA7),
    FramePhotoresistance(0xA8),
    FrameVibration(0xA9),
    FrameLeakage(0xAA),
    FrameSixAxis(0xAB),
    FrameMAG(0xAC),
    FrameTamperProof(0xAD),
    FrameNone(0xFF),
    FrameUnknown(-1);

    private final int code;

    FrameType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    /**
     * The type whose number is code, or FrameUnknown.
     */
    public static FrameType of(int code) {
        for (FrameType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return FrameUnknown;
    }
}
