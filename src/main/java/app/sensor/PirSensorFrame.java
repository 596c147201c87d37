/*
 * PIR frame that mirrors the photoresistance layout. parseBody sets the type and fills the header
 * fields from sections 0 to 2. parseText reads a state byte and a 16-bit sensitivity from
 * characters 8 to 13 of the hex text.
 */
package app.sensor;

import util.ByteUtils;
import model.FrameType;

public class PirSensorFrame extends Frame {
    private int state;
    private int sensitivity;

    @Override
    public void parseBody(byte[][] sections) {
        super.parseBody(sections);
        setType(FrameType.FramePIRSensor);
        byte[] p = sections[0];
        byte[] s = sections[1];
        byte[] v = sections[2];
        primaryByte = p[0];
        secondaryByte = s[0];
        payloadValue = ByteUtils.bytesToInt(v);
    }

    @Override
    public void parseText(String csv) {
        super.parseText(csv);
        setType(FrameType.FramePIRSensor);

        String s = csv.substring(8, 10);
        state = Integer.parseInt(s, 16);

        // Characters 10 to 13 range from 0 to 65535, so "FFFF" gives 65535.
        s = csv.substring(10, 14);
        sensitivity = Integer.parseInt(s, 16);
    }

    @Override
    public boolean matches(Frame other) {
        // This inherits the base result, so it returns false for any pair of PIR frames.
        return super.matches(other);
    }

    public int getState() {
        return state;
    }
}
