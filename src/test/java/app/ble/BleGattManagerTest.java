/*
 * Checks BleGattManager's OTA write against a StandInBeacon reached through BeaconConnection, with
 * a listener that records progress values, completions and errors. Each test starts OTA on the
 * connected client's gatt, then advances the main looper for a fixed time before asserting.
 */
package app.ble;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import beacon.key.DeviceKey;
import device.StandInBeacon;
import ota.OtaListener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BleGattManagerTest {
    private final List<Integer> progress = new ArrayList<>();
    private final List<DeviceKey> errors = new ArrayList<>();
    private int completed;
    private final OtaListener listener = new OtaListener() {
        @Override
        public void onProgress(int value) {
            progress.add(value);
        }

        @Override
        public void onComplete() {
            completed++;
        }

        @Override
        public void onError(DeviceKey error) {
            errors.add(error);
        }
    };

    @Before
    public void freshManager() {
        // getInstance hands out one shared manager, so it is cleared before each test to keep one
        // test's OTA state out of the next.
        BleGattManager.instance = null;
    }

    private static byte[] image() {
        byte[] image = new byte[1000];
        for (int i = 0; i < image.length; i++) {
            // Multiplying by 7 and truncating to a byte gives a varied pattern, e.g. index 40
            // gives 280, stored as 24, so a shifted or repeated chunk fails the byte comparison.
            image[i] = (byte) (i * 7);
        }
        return image;
    }

    @Test
    public void otaWritesTheImage() {
        StandInBeacon beacon = new StandInBeacon("C0:FF:EE:00:00:07");
        BleSensorClient client = new BeaconConnection().connect(beacon);

        BleGattManager.getInstance().startOta(client.getGatt(), image(), listener);
        BeaconConnection.run(Duration.ofSeconds(1));

        assertArrayEquals(image(), beacon.image.toByteArray());
        assertTrue(beacon.checksumOk);
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(1, completed);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void beaconThatStopsAnsweringTimesOut() {
        StandInBeacon beacon = new StandInBeacon("C0:FF:EE:00:00:08");
        // Caps the beacon at 20 OTA answers, so the write stalls partway.
        beacon.otaAnswers = 20;
        BleSensorClient client = new BeaconConnection().connect(beacon);

        BleGattManager.getInstance().startOta(client.getGatt(), image(), listener);
        BeaconConnection.run(Duration.ofSeconds(1));
        // One second in there is no error yet, because the timeout is longer than that.
        assertTrue(errors.isEmpty());

        BeaconConnection.run(Duration.ofSeconds(10));
        assertEquals(63003, errors.get(0).getTimeMillis());
        assertEquals(0, completed);

        // Lets the beacon answer again, so the same client and gatt must carry a fresh OTA through
        // to completion.
        beacon.otaAnswers = Integer.MAX_VALUE;
        BleGattManager.getInstance().startOta(client.getGatt(), image(), listener);
        BeaconConnection.run(Duration.ofSeconds(1));
        assertArrayEquals(image(), beacon.image.toByteArray());
        assertEquals(1, completed);
    }
}
