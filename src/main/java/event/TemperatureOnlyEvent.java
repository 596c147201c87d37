package event;

/**
 * One temperature history record; time is the beacon's Unix seconds.
 */
public class TemperatureOnlyEvent extends ResultEvent {
    private int time;
    private float temperature;

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }
}
