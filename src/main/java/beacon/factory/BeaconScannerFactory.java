/*
 * Dagger factory that builds a BeaconScanner from three providers. get asks each provider for a
 * value on every call and passes the results to newInstance, which calls the constructor directly.
 * create only wraps this factory's constructor.
 */
package beacon.factory;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;
import settings.SettingsStore;

public final class BeaconScannerFactory implements Factory<BeaconScanner> {
    private final Provider<Context> contextProvider;
    private final Provider<SettingsStore> settingsProvider;
    private final Provider<SettingsStore> storeProvider;

    public BeaconScannerFactory(Provider<Context> contextProvider, Provider<SettingsStore> settingsProvider, Provider<SettingsStore> storeProvider) {
        this.contextProvider = contextProvider;
        this.settingsProvider = settingsProvider;
        this.storeProvider = storeProvider;
    }

    public static BeaconScannerFactory create(Provider<Context> contextProvider, Provider<SettingsStore> settingsProvider, Provider<SettingsStore> storeProvider) {
        return new BeaconScannerFactory(contextProvider, settingsProvider, storeProvider);
    }

    public static BeaconScanner newInstance(Context context, SettingsStore settingsStore, SettingsStore otherStore) {
        return new BeaconScanner(context, settingsStore, otherStore);
    }

    @Override
    public BeaconScanner get() {
        // Argument order matters: settingsProvider feeds the second constructor argument and
        // storeProvider the third. Both have the same type, so swapping them still compiles but
        // swaps the two stores.
        return newInstance(this.contextProvider.get(), this.settingsProvider.get(), this.storeProvider.get());
    }
}
