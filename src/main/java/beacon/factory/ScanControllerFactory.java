/*
 * Dagger factory that builds a ScanController, calling get on both its context provider and its
 * BeaconScanner provider each time its own get is called.
 */
package beacon.factory;

import android.content.Context;
import dagger.internal.Factory;
import javax.inject.Provider;

public final class ScanControllerFactory implements Factory<ScanController> {
    private final Provider<Context> contextProvider;
    private final Provider<BeaconScanner> scannerProvider;

    public ScanControllerFactory(Provider<Context> contextProvider, Provider<BeaconScanner> scannerProvider) {
        this.contextProvider = contextProvider;
        this.scannerProvider = scannerProvider;
    }

    public static ScanControllerFactory create(Provider<Context> contextProvider, Provider<BeaconScanner> scannerProvider) {
        return new ScanControllerFactory(contextProvider, scannerProvider);
    }

    public static ScanController newInstance(Context context, Object scanner) {
        // The scanner parameter is typed as Object and cast, so anything other than a
        // BeaconScanner throws ClassCastException here.
        return new ScanController(context, (BeaconScanner) scanner);
    }

    @Override
    public ScanController get() {
        return newInstance(this.contextProvider.get(), this.scannerProvider.get());
    }
}
