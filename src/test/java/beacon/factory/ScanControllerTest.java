/*
 * Checks that a scan through ScanController reports each installed beacon under its address, with
 * the set of frame types read from its advertisements. Four StandInBeacons are installed before
 * the controller is built through BeaconScannerFactory and ScanControllerFactory and started.
 * getDevices is read right after start.
 */
package beacon.factory;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.ble.FrameParser;
import app.sensor.Frame;
import device.StandInBeacon;
import model.FrameType;
import settings.SettingsStore;

import static device.StandInBeacon.manufacturerData;
import static device.StandInBeacon.name;
import static device.StandInBeacon.serviceData;
import static device.StandInBeacon.serviceUuid;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScanControllerTest {

    @Test
    public void scanReadsEachBeaconsFrames() {
        Context context = RuntimeEnvironment.getApplication();
        StandInBeacon eddystone = new StandInBeacon("AA:BB:CC:DD:EE:01");
        // This record is expected to be typed as an iBeacon by the 4C000215 manufacturer prefix,
        // which FrameBuilder.getFrameType checks first.
        eddystone.advertise(manufacturerData(0x004C, "0215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5"));
        eddystone.advertise(serviceUuid(0xFEAA), serviceData(0xFEAA, "00EE0102030405060708090A0B0C0D0E0F100000"));
        eddystone.advertise(serviceUuid(0xFEAA), serviceData(0xFEAA, "10EE036578616D706C6507"));
        eddystone.advertise(serviceUuid(0xFEAA), serviceData(0xFEAA, "20000BB8198000000064000E1000"));
        StandInBeacon sensor = new StandInBeacon("AA:BB:CC:DD:EE:02");
        // As service data this reads F2FF then A2, so getFrameType takes the byte after the UUID,
        // 0xA2, which gives FrameHTSensor.
        sensor.advertise(serviceData(0xFFF2, "A20001194032800000"));
        // F1FF plus 14 bytes is 4 + 28 = 32 hex characters, not 44, so this record counts as
        // FrameInfo; the name record supplies the device name.
        sensor.advertise(name("Sensor-2"), serviceData(0xFFF1, "0B86000100020000000000000000"));
        StandInBeacon legacy = new StandInBeacon("AA:BB:CC:DD:EE:03");
        // F1FF plus 20 bytes is 4 + 40 = 44 hex characters, the legacy iBeacon length, so this
        // record is typed FrameiBeacon.
        legacy.advertise(serviceUuid(0xFFF1), serviceData(0xFFF1, "6DB5DFFB48D2B060D0F5A71096E0000A000BC53C"));
        StandInBeacon shortUid = new StandInBeacon("AA:BB:CC:DD:EE:04");
        // A UID frame this short is expected to yield no frame at all.
        shortUid.advertise(serviceData(0xFEAA, "00EE01020304"));
        for (StandInBeacon beacon : new StandInBeacon[]{eddystone, sensor, legacy, shortUid}) {
            beacon.install(context);
        }

        ScanController controller = ScanControllerFactory.create(() -> context,
                BeaconScannerFactory.create(() -> context, SettingsStore::new, SettingsStore::new)).get();
        controller.start();

        // Keying by address makes the count of 4 one per distinct beacon, whatever order the list
        // comes in.
        Map<String, FrameParser> devices = new HashMap<>();
        for (FrameParser device : controller.getDevices()) {
            devices.put(device.getAddress(), device);
        }
        assertEquals(4, devices.size());
        assertEquals(EnumSet.of(FrameType.FrameiBeacon, FrameType.FrameUID, FrameType.FrameURL, FrameType.FrameTLM),
                types(devices.get(eddystone.address)));
        assertEquals(EnumSet.of(FrameType.FrameHTSensor, FrameType.FrameInfo), types(devices.get(sensor.address)));
        assertEquals("Sensor-2", devices.get(sensor.address).getDeviceName());
        assertEquals(EnumSet.of(FrameType.FrameiBeacon), types(devices.get(legacy.address)));
        assertEquals(EnumSet.noneOf(FrameType.class), types(devices.get(shortUid.address)));
    }

    /**
     * The types go into a set, so repeated frames of one type and their order do not matter.
     */
    private static Set<FrameType> types(FrameParser device) {
        Set<FrameType> types = EnumSet.noneOf(FrameType.class);
        for (Frame frame : device.getFrames()) {
            types.add(frame.getType());
        }
        return types;
    }
}
