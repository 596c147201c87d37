package beacon.factory;

import android.content.Context;

import app.ble.FrameParser;

import java.util.List;

/**
 * What a caller scans with: start, stop, and the devices seen so far, each its FrameParser.
 */
public class ScanController {
    private final Context context;
    private final BeaconScanner scanner;

    public ScanController(Context context, BeaconScanner scanner) {
        this.context = context;
        this.scanner = scanner;
    }

    public void start() {
        scanner.startScan();
    }

    public void stop() {
        scanner.stopScan();
    }

    public List<FrameParser> getDevices() {
        return scanner.getDevices();
    }
}
