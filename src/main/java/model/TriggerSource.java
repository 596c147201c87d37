package model;

/**
 * What makes a slot broadcast. The value is the beacon's trigger code, which is also the bit of
 * the trigger masks that announces the trigger.
 */
public enum TriggerSource {
    TRIGGER_SRC_NONE(-1),
    MOTION_DETECT(0),
    TEMPERATURE_ABOVE_ALARM(1),
    TEMPERATURE_BELOW_ALARM(2),
    HUMIDITY_ABOVE_ALRM(3),
    HUMIDITY_BELOW_ALRM(4),
    LIGHT_ABOVE_ALRM(5),
    BTN_PUSH_EVT(6),
    BTN_RELEASE_EVT(7),
    BTN_STAP_EVT(8),
    BTN_DTAP_EVT(9),
    BTN_TTAP_EVT(10),
    LIGHT_BELOW_ALARM(11),
    FORCE_ABOVE_ALRM(12),
    FORCE_BELOW_ALRM(13),
    PIR_DETECT(14),
    TVOC_ABOVE_ALARM(15),
    TVOC_BELOW_ALARM(16),
    VIBRATION_DETECT(17),
    LEAKAGE_ALARM(18);

    private final int value;

    TriggerSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
