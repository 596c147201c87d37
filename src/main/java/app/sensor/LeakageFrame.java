/*
 * Parses a leakage frame. parseBody runs the base parsing and then sets the type and the shared
 * byte fields. parseText reads a state byte from hex characters 8–9 and a level byte from
 * characters 10–11. matches defers entirely to the base-class rule.
 */
package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class LeakageFrame extends Frame {
    private int leakageLevel;
    private int leakageState;

    @Override
    public boolean matches(Frame frame) {
        return super.matches(frame);
    }

    @Override
    public void parseBody(byte[][] sections) {
        super.parseBody(sections);
        setType(FrameType.FrameLeakage);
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
        setType(FrameType.FrameLeakage);
        this.leakageState = Integer.parseInt(str.substring(8, 10), 16);
        this.leakageLevel = Integer.parseInt(str.substring(10, 12), 16);
    }

    public int getLeakageState() {
        return this.leakageState;
    }
}
