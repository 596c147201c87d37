/*
 * Tamper frame. parseBody sets the type and fills the header fields from sections 0 to 2.
 * parseText stamps the time, then reads a state byte and a count byte from characters 8 to 11.
 */
package app.sensor;

import util.ByteUtils;
import model.FrameType;

public class TamperFrame extends Frame {
    private int tamperState;
    private int tamperCount;

    @Override
    public void parseBody(byte[][] sections) {
        super.parseBody(sections);
        setType(FrameType.FrameTamperProof);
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
        setType(FrameType.FrameTamperProof);

        String s = csv.substring(8, 10);
        tamperState = Integer.parseInt(s, 16);

        // Unlike the photoresistance and PIR frames, the second field is a single byte taken from
        // characters 10 and 11, so "0C" gives 12.
        s = csv.substring(10, 12);
        tamperCount = Integer.parseInt(s, 16);
    }

    @Override
    public boolean matches(Frame other) {
        return super.matches(other);
    }

    public int getTamperState() {
        return tamperState;
    }
}
