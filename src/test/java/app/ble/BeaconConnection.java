package app.ble;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import beacon.key.DeviceKey;
import callback.ConnectListener;
import callback.PasswordCallback;
import device.StandInBeacon;
import model.ConnectState;

import static org.robolectric.Shadows.shadowOf;

/**
 * Binds ConnectService, connects it to a stand-in beacon and records what its listener hears.
 */
class BeaconConnection implements ConnectListener {
    final List<ConnectState> states = new ArrayList<>();
    final List<DeviceKey> errors = new ArrayList<>();
    final ConnectService service;
    /** Answered when the beacon asks for a password. */
    String password;

    BeaconConnection() {
        ConnectService created = Robolectric.buildService(ConnectService.class).create().get();
        service = ((ConnectService.LocalBinder) created.onBind(new Intent())).getService();
    }

    /** Connects and lets a second pass, which every step but a timeout takes. */
    BleSensorClient connect(StandInBeacon beacon) {
        beacon.install(RuntimeEnvironment.getApplication());
        service.connect(beacon.address, this);
        run(Duration.ofSeconds(1));
        return service.getDevice(beacon.address);
    }

    ConnectState lastState() {
        return states.get(states.size() - 1);
    }

    static void run(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Override
    public void onStateChanged(ConnectState state, PasswordCallback passwordCallback) {
        states.add(state);
        if (passwordCallback != null) {
            passwordCallback.setPassword(password);
        }
    }

    @Override
    public void onError(DeviceKey error) {
        errors.add(error);
    }
}
