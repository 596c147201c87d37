package app.ble;

import model.ConnectableMode;
import model.FirmwareVersion;
import model.FrameType;
import model.TriggerSource;

import java.util.ArrayList;
import java.util.List;

/**
 * What a connected beacon offers: its slots, the frame types it supports, the triggers it
 * announces, and the results of the earlier connect steps.
 */
public class SensorInfo {
    public List<TriggerSource> triggers = new ArrayList<>();
    private final List<FrameType> frameTypes = new ArrayList<>();
    private int slotCount;
    private boolean passwordRequired;
    private ConnectableMode connectable;
    private FirmwareVersion version = FirmwareVersion.UNDEFIND;

    /**
     * The FEATURE value: the slot count, then the code of each supported frame type.
     */
    public void setFeature(byte[] feature) {
        slotCount = feature[0] & 0xFF;
        frameTypes.clear();
        for (int i = 1; i < feature.length; i++) {
            frameTypes.add(FrameType.of(feature[i] & 0xFF));
        }
    }

    public List<FrameType> getFrameTypes() {
        return frameTypes;
    }

    public int getSlotCount() {
        return slotCount;
    }

    public FirmwareVersion getVersion() {
        return version;
    }

    public void setVersion(FirmwareVersion version) {
        this.version = version;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public ConnectableMode getConnectable() {
        return connectable;
    }

    public void setConnectable(ConnectableMode connectable) {
        this.connectable = connectable;
    }
}
