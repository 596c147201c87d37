/*
 * Parses an access-point frame. parseBody copies the shared primary, secondary and payload values
 * from byte sections. parseText also reads a version byte and a fixed-point voltage from hex text
 * through parseFields.
 */
package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class ApFrame extends Frame {
    private int majorVersion;
    private double voltage;

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameAP);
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
        setType(FrameType.FrameAP);
        parseFields(str);
    }

    private void parseFields(String str) {
        this.majorVersion = Integer.parseInt(str.substring(8, 10), 16);
        // Voltage is a 16-bit integer part plus a 16-bit fraction over 65536: hex 0003 and 8000
        // give 3 + 32768/65536 = 3.5.
        this.voltage = Integer.parseInt(str.substring(10, 14), 16) + Integer.parseInt(str.substring(14, 18), 16) / 65536.0d;
    }

    public int getMajorVersion() {
        return this.majorVersion;
    }
}
