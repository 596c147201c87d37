package ota;

import java.util.UUID;

/**
 * One GATT request of BleGattManager's queue. step names its place in the OTA flow.
 */
public class Operation {
    public UUID service;
    public UUID characteristic;
    public UUID descriptor;
    public Type type;
    public byte[] value;
    public Integer step;
    /** Delay before the request runs; zero or less runs it at once. */
    public int delayMs;

    public static Operation obtain() {
        return new Operation();
    }

    public enum Type {
        READ, WRITE, WRITE_NO_RESPONSE, READ_DESCRIPTOR, ENABLE_NOTIFY, DISABLE_NOTIFY
    }

    public interface Callback {
        void onSuccess(Operation operation, Object result);

        void onFailure(Operation operation, String message);

        /** Asked when the operation timed out; true runs it again. */
        boolean shouldRetry(Operation operation);
    }
}
