/*
 * TVOC frame. parseBody sets the type and fills the header fields from sections 0 to 2. parseText
 * stamps the time, then reads two single-byte fields from characters 8 to 11 of the hex text.
 */
package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class TvocFrame extends Frame {
    private int tvoc;
    private int ratio;

    @Override
    public void parseBody(byte[][] sections) {
        super.parseBody(sections);
        setType(FrameType.FrameTVOCSensor);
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
        setType(FrameType.FrameTVOCSensor);

        String s = csv.substring(8, 10);
        tvoc = Integer.parseInt(s, 16);

        // Both fields are one unsigned byte each, so each ranges from 0 to 255.
        s = csv.substring(10, 12);
        ratio = Integer.parseInt(s, 16);
    }

    @Override
    public boolean matches(Frame other) {
        return super.matches(other);
    }

    public int getTvoc() {
        return tvoc;
    }
}
