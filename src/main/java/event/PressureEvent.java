/*
 * Holds one pressure history record: a time value and the pressure reading, both stored and
 * returned unchanged.
 */
package event;

/**
 * One pressure history record.
 */
public class PressureEvent extends ResultEvent {
    private int time;
    private double pressure;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }
}
