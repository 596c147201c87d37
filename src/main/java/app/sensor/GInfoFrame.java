/*
 * Parses a frame that carries a MAC address and a counter. parseBody runs the base parsing and
 * then copies the shared byte fields, while parseText decodes the hex text. The name comes only
 * through setName, and matches always returns false.
 */
package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class GInfoFrame extends Frame {
    public String macAddress;
    public String name;
    public int counter;

    @Override
    public boolean matches(Frame frame) {
        return false;
    }

    @Override
    public void parseBody(byte[][] sections) {
        super.parseBody(sections);
        setType(FrameType.FrameGInfo);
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
        setType(FrameType.FrameGInfo);
        try {
            // Characters 4–15 hold six MAC bytes in reverse order, so reversing them and joining
            // with colons gives the usual form. Any parse failure is printed and leaves the later
            // fields unset.
            byte[] bytes = ByteUtils.hexToBytes(str.substring(4, 16));
            ByteUtils.reverse(bytes);
            this.macAddress = ByteUtils.toHexWithSeparator(bytes, ":");
            this.counter = Integer.parseInt(str.substring(16), 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setName(String name) {
        this.name = name;
    }
}
