/*
 * Holds the acceleration trigger settings read from a beacon: an output data rate byte, a
 * threshold and a duration. The plain setters and getters store and return each value unchanged.
 */
package event;

/**
 * The acceleration trigger: output data rate, threshold and duration.
 */
public class AccThresholdEvent extends ResultEvent {
    private byte odr;
    private int threshold;
    private int duration;

    public byte getOdr() {
        return odr;
    }

    public void setOdr(byte odr) {
        this.odr = odr;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
