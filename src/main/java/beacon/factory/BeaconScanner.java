/*
 * Runs an LE scan and keeps one DeviceBundle per advertising address. Each bundle is created on
 * first sight and stays in first-seen order because the map is a LinkedHashMap. The raw
 * advertisement bytes of each scan result go to that device's FrameParser, and getDevices returns
 * the parsers in the same order. startScan and stopScan pass the same ScanCallback instance, which
 * is why it is kept in one field.
 */
package beacon.factory;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import app.ble.DeviceBundle;
import app.ble.FrameParser;
import settings.SettingsStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans with the Bluetooth adapter's LE scanner and hands each advertisement to the parser of the
 * device that sent it; each device gets its own DeviceBundle, in the order they were first seen.
 */
public class BeaconScanner {
    private final Context context;
    private final SettingsStore settings;
    private final SettingsStore store;
    private final Map<String, DeviceBundle> devices = new LinkedHashMap<>();

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String address = result.getDevice().getAddress();
            DeviceBundle device = devices.get(address);
            if (device == null) {
                device = new DeviceBundle();
                // The parser is given its address once, when its bundle is made. Later results for
                // that address reuse the same parser.
                device.frameParser.setAddress(address);
                devices.put(address, device);
            }
            device.frameParser.parseFrame(result.getScanRecord().getBytes());
        }
    };

    public BeaconScanner(Context context, SettingsStore settings, SettingsStore store) {
        this.context = context;
        this.settings = settings;
        this.store = store;
    }

    public void startScan() {
        leScanner().startScan(scanCallback);
    }

    public void stopScan() {
        leScanner().stopScan(scanCallback);
    }

    public List<FrameParser> getDevices() {
        // Builds a new list on each call: a snapshot of the devices seen so far.
        List<FrameParser> parsers = new ArrayList<>();
        for (DeviceBundle device : devices.values()) {
            parsers.add(device.frameParser);
        }
        return parsers;
    }

    private BluetoothLeScanner leScanner() {
        // Fetched on every call, not cached. getBluetoothLeScanner returns null while Bluetooth is
        // off.
        return context.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
    }
}
