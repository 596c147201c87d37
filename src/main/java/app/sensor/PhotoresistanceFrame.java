/*
 * Frame subtype whose parseBody runs the base no-op, sets the type and fills the header fields
 * from sections 0 to 2. parseText stamps the time, then reads a level byte and a 16-bit raw value
 * from fixed hex positions.
 */
package app.sensor;

import util.ByteUtils;
import model.FrameType;

public class PhotoresistanceFrame extends Frame {
    private int level;
    private int rawValue;

    @Override
    public void parseBody(byte[][] sections) {
        super.parseBody(sections);
        setType(FrameType.FramePhotoresistance);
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
        setType(FrameType.FramePhotoresistance);

        String s = csv.substring(8, 10);
        level = Integer.parseInt(s, 16);

        // Four hex characters form an unsigned 16-bit value, so "01F4" gives 500.
        s = csv.substring(10, 14);
        rawValue = Integer.parseInt(s, 16);
    }

    @Override
    public boolean matches(Frame other) {
        return super.matches(other);
    }

    public int getLevel() {
        return level;
    }
}
