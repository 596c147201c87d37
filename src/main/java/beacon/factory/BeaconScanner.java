package beacon.factory;

import android.content.Context;

import settings.SettingsStore;

public class BeaconScanner {
    private final Context context;
    private final SettingsStore settings;
    private final SettingsStore store;

    public BeaconScanner(Context context, SettingsStore settings, SettingsStore store) {
        this.context = context;
        this.settings = settings;
        this.store = store;
    }
}
