package event;

/**
 * One temperature and humidity history record; time is the beacon's Unix seconds.
 */
public class TemperatureEvent extends TemperatureOnlyEvent {
    private float humidity;

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }
}
