/*
 * Holds a millisecond timestamp and a MAC address, set only in the constructor and read through
 * getters; with no equals or hashCode, two keys compare by identity.
 */
package beacon.key;

public class DeviceKey {
    private long timeMillis;
    private String macAddress;

    public DeviceKey(long timeMillis, String macAddress) {
        this.timeMillis = timeMillis;
        this.macAddress = macAddress;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
