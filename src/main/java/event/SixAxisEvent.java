package event;

/**
 * One six-axis history record: an acceleration (x, y, z) or an attitude in radians (roll,
 * pitch, yaw).
 */
public class SixAxisEvent extends AccelerometerEvent {
    private double roll;
    private double pitch;
    private double yaw;

    public double getRoll() {
        return roll;
    }

    public void setRoll(double roll) {
        this.roll = roll;
    }

    public double getPitch() {
        return pitch;
    }

    public void setPitch(double pitch) {
        this.pitch = pitch;
    }

    public double getYaw() {
        return yaw;
    }

    public void setYaw(double yaw) {
        this.yaw = yaw;
    }
}
