/*
 * Holds the trigger settings of one slot: the slot index, the TriggerSource, a condition value, a
 * duration, a power byte and a flag. Unlike the other events it does not extend ResultEvent, so it
 * has no success flag and cannot be passed to DataListener.onEvent.
 */
package event;

import model.TriggerSource;

/**
 * The trigger of one slot, as read during connection.
 */
public class DataEvent {
    private byte slot;
    private TriggerSource triggerSource;
    private int condition;
    /**
     * A short, so it cannot hold values above 32767.
     */
    private short duration;
    private byte power;
    private boolean flag;

    public byte getSlot() {
        return slot;
    }

    public void setSlot(byte slot) {
        this.slot = slot;
    }

    public TriggerSource getTriggerSource() {
        return triggerSource;
    }

    public void setTriggerSource(TriggerSource triggerSource) {
        this.triggerSource = triggerSource;
    }

    public int getCondition() {
        return condition;
    }

    public void setCondition(int condition) {
        this.condition = condition;
    }

    public short getDuration() {
        return duration;
    }

    public void setDuration(short duration) {
        this.duration = duration;
    }

    public byte getPower() {
        return power;
    }

    public void setPower(byte power) {
        this.power = power;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
