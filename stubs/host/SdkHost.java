package host;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.ble.BleSensorClient;
import app.ble.ConnectService;
import app.ble.FrameParser;
import app.sensor.Frame;
import beacon.factory.BeaconScannerFactory;
import beacon.factory.ScanController;
import beacon.factory.ScanControllerFactory;
import beacon.key.DeviceKey;
import callback.ConnectListener;
import callback.PasswordCallback;
import device.StandInBeacon;
import event.DataEvent;
import model.ConnectState;
import model.FrameType;
import settings.SettingsStore;
import store.LineBeaconStore;
import util.ByteUtils;

import static device.StandInBeacon.manufacturerData;
import static device.StandInBeacon.name;
import static device.StandInBeacon.serviceData;
import static device.StandInBeacon.serviceUuid;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the SDK in its host: Robolectric plays the Android phone and its Bluetooth stack,
 * StandInBeacon the beacons. It scans and prints each device with its frames, then binds
 * ConnectService, connects to a beacon and prints each step and what the connection read.
 * Run it with: mvn -q test -Dtest=SdkHost
 */
@RunWith(RobolectricTestRunner.class)
public class SdkHost {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void start() {
        scan();
        connect();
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

    private void connect() {
        StandInBeacon beacon = new StandInBeacon("C0:FF:EE:00:00:25");
        beacon.firmware = "2.5.3";
        beacon.frameTypes = new int[]{0x50, 0x52, 0xA5};
        beacon.triggerTypes = new int[]{1, 14, 17};
        beacon.rateMode = 0b101;
        beacon.addSlot(ByteUtils.hexToBytes("5000E2C56DB5DFFB48D2B060D0F5A71096E000010002C500"));
        beacon.addSlot(ByteUtils.hexToBytes("5200010203040500"));
        StandInBeacon.Slot pir = beacon.addSlot((byte) 0xA5, (byte) 0x00);
        pir.trigger = 14;
        pir.condition = 1;
        pir.duration = 300;
        pir.flag = true;
        beacon.install(context);

        ConnectService created = Robolectric.buildService(ConnectService.class).create().get();
        ConnectService service = ((ConnectService.LocalBinder) created.onBind(new Intent())).getService();
        System.out.println("Connect to " + beacon.address + ":");
        service.connect(beacon.address, new ConnectListener() {
            @Override
            public void onStateChanged(ConnectState state, PasswordCallback passwordCallback) {
                System.out.println("  " + state);
            }

            @Override
            public void onError(DeviceKey error) {
                System.out.println("  error " + error.getTimeMillis() + " " + error.getMacAddress());
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        BleSensorClient client = service.getDevice(beacon.address);
        System.out.println("Properties: " + client.properties);
        for (Frame frame : client.items) {
            System.out.println("Slot " + frame.getIndex() + ": " + describe(frame) + ", rate " + frame.rate);
        }
        System.out.println("Triggers: " + client.sensorInfo.triggers);
        for (DataEvent event : client.eventQueue) {
            System.out.println("Slot " + event.getSlot() + " trigger " + event.getTriggerSource() + ", condition " + event.getCondition()
                    + ", duration " + event.getDuration() + ", power " + event.getPower() + ", flag " + event.isFlag());
        }
        LineBeaconStore keys = (LineBeaconStore) client.getCommands().getFrameHandlers().get(FrameType.FrameLineBeacon);
        System.out.println("LineBeacon hwid " + keys.getHwid() + ", vendor key " + keys.getVendorKey() + ", lot key " + keys.getLotKey());
    }

    private static String describe(Frame frame) {
        return frame.getType() + (frame.getDetails() == null ? "" : " " + frame.getDetails());
    }
}
