/*
 * Parses a device-information frame. parseBody copies the shared byte fields. parseText reads the
 * product type from hex characters 8–9 and decodes everything from character 22 onward as the
 * device name. matches always returns false.
 */
package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class DeviceInfoFrame extends Frame {
    public String deviceName;
    public int productType;

    @Override
    public boolean matches(Frame frame) {
        return false;
    }

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameDeviceInfo);
        byte[] p = sections[0];
        byte[] s = sections[1];
        byte[] v = sections[2];
        this.primaryByte = p[0];
        this.secondaryByte = s[0];
        this.payloadValue = ByteUtils.bytesToInt(v);
    }

    @Override
    public void parseText(String str) {
        super.parseText(str);
        setType(FrameType.FrameDeviceInfo);
        this.productType = Integer.parseInt(str.substring(8, 10), 16);
        this.deviceName = ByteUtils.hexToString(str.substring(22));
    }
}
