/*
 * Reports an outcome as a success flag plus a DeviceKey describing the error.
 */
package callback;

import beacon.key.DeviceKey;

public interface StatusCallback {
    void onStatus(boolean success, DeviceKey error);
}
