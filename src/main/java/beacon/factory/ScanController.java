package beacon.factory;

import android.content.Context;

public class ScanController {
    private final Context context;
    private final BeaconScanner scanner;

    public ScanController(Context context, BeaconScanner scanner) {
        this.context = context;
        this.scanner = scanner;
    }
}
