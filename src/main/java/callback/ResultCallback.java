package callback;

import beacon.key.DeviceKey;

public interface ResultCallback {
    /**
     * error is null on success.
     */
    void onResult(boolean success, DeviceKey error);
}
