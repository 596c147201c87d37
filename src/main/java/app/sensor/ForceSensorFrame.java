/*
 * Parses a force-sensor frame. Unlike several sibling frames, parseBody first runs the base-class
 * body parsing and then overwrites the type and the shared byte fields. parseText reads the force
 * value from hex characters 8–9 and a 16-bit range from characters 10–13.
 */
package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class ForceSensorFrame extends Frame {
    private int forceRange;
    private int forceValue;

    @Override
    public void parseBody(byte[][] sections) {
        super.parseBody(sections);
        setType(FrameType.FrameForceSensor);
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
        setType(FrameType.FrameForceSensor);
        this.forceValue = Integer.parseInt(str.substring(8, 10), 16);
        this.forceRange = Integer.parseInt(str.substring(10, 14), 16);
    }
}
