/*
 * Holds one daily time slot read from a beacon: its start and end times, an index byte and a type
 * number. The start and the end are each set as an hour and minute pair, then read back one value
 * at a time.
 */
package event;

/**
 * A daily time slot, start and end in hours and minutes.
 */
public class TimeSlotEvent extends ResultEvent {
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;
    private byte index;
    private int type;

    /**
     * No range check: the hour and minute are stored as given.
     */
    public void setStart(int hour, int minute) {
        this.startHour = hour;
        this.startMinute = minute;
    }

    public void setEnd(int hour, int minute) {
        this.endHour = hour;
        this.endMinute = minute;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
