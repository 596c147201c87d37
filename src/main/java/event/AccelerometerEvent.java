/*
 * Holds one acceleration history record: a time value and the x, y and z readings as doubles.
 * SixAxisEvent extends it with roll, pitch and yaw, so six-axis records carry these same fields.
 */
package event;

/**
 * One acceleration history record.
 */
public class AccelerometerEvent extends ResultEvent {
    private int time;
    private double x;
    private double y;
    private double z;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }
}
