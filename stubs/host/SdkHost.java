package host;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ble.FrameParser;
import app.sensor.Frame;
import beacon.factory.BeaconScannerFactory;
import beacon.factory.ScanController;
import beacon.factory.ScanControllerFactory;
import device.StandInBeacon;
import settings.SettingsStore;

import static device.StandInBeacon.manufacturerData;
import static device.StandInBeacon.name;
import static device.StandInBeacon.serviceData;
import static device.StandInBeacon.serviceUuid;

/**
 * The start of the SDK in its host: Robolectric plays the Android phone and its Bluetooth stack,
 * StandInBeacon the beacons. It scans and prints each device with its frames.
 * Run it with: mvn -q test -Dtest=SdkHost
 */
@RunWith(RobolectricTestRunner.class)
public class SdkHost {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void start() {
        scan();
    }

    private void scan() {
        StandInBeacon eddystone = new StandInBeacon("AA:BB:CC:DD:EE:01");
        eddystone.advertise(manufacturerData(0x004C, "0215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5"));
        eddystone.advertise(serviceUuid(0xFEAA), serviceData(0xFEAA, "00EE0102030405060708090A0B0C0D0E0F100000"));
        eddystone.advertise(serviceUuid(0xFEAA), serviceData(0xFEAA, "10EE036578616D706C6507"));
        eddystone.advertise(serviceUuid(0xFEAA), serviceData(0xFEAA, "20000BB8198000000064000E1000"));
        eddystone.install(context);
        StandInBeacon sensor = new StandInBeacon("AA:BB:CC:DD:EE:02");
        sensor.advertise(serviceData(0xFFF2, "A20001194032800000"));
        sensor.advertise(name("Sensor-2"), serviceData(0xFFF1, "0B86000100020000000000000000"));
        sensor.install(context);
        StandInBeacon legacy = new StandInBeacon("AA:BB:CC:DD:EE:03");
        legacy.advertise(serviceUuid(0xFFF1), serviceData(0xFFF1, "6DB5DFFB48D2B060D0F5A71096E0000A000BC53C"));
        legacy.install(context);
        StandInBeacon shortUid = new StandInBeacon("AA:BB:CC:DD:EE:04");
        shortUid.advertise(serviceData(0xFEAA, "00EE01020304"));
        shortUid.install(context);

        ScanController controller = ScanControllerFactory.create(() -> context,
                BeaconScannerFactory.create(() -> context, SettingsStore::new, SettingsStore::new)).get();
        controller.start();
        System.out.println("Scan:");
        for (FrameParser device : controller.getDevices()) {
            System.out.println(device.getAddress() + " name " + device.getDeviceName() + ", sensor value " + device.getSensorValue());
            for (Frame frame : device.getFrames()) {
                System.out.println("  " + describe(frame));
            }
        }
        controller.stop();
    }

    private static String describe(Frame frame) {
        return frame.getType() + (frame.getDetails() == null ? "" : " " + frame.getDetails());
    }
}
