package callback;

import beacon.key.DeviceKey;
import model.ConnectState;

public interface ConnectListener {
    /**
     * passwordCallback is given only with PASSWORDVALIDATING, and null otherwise.
     */
    void onStateChanged(ConnectState state, PasswordCallback passwordCallback);

    void onError(DeviceKey error);
}
