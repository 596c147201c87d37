package event;

/**
 * The output data rate of a sensor.
 */
public class OdrEvent extends ResultEvent {
    private byte odr;

    public byte getOdr() {
        return odr;
    }

    public void setOdr(byte odr) {
        this.odr = odr;
    }
}
