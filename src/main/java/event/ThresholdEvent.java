/*
 * Holds a threshold value and whether that threshold is enabled, alongside the inherited success
 * flag.
 */
package event;

public class ThresholdEvent extends ResultEvent {
    private int threshold;
    private boolean enabled;

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
