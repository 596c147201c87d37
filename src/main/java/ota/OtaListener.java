package ota;

import beacon.key.DeviceKey;

public interface OtaListener {
    /** Percent of the image handed to the beacon. */
    void onProgress(int progress);

    void onComplete();

    void onError(DeviceKey error);
}
