/*
 * Magnetometer frame. parseBody copies the first byte of sections 0 and 1 and the integer of
 * section 2 into the header fields. parseText stamps the time, sets the type, then decodes a
 * sensor id and three fixed-point axes from the hex string.
 */
package app.sensor;

import util.ByteUtils;
import model.FrameType;

public class MagnetometerFrame extends Frame {
    private double magX;
    private double magY;
    private double magZ;
    private int sensorId;

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameMAG);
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
        setType(FrameType.FrameMAG);
        parseDataString(csv);
    }

    private void parseDataString(String csv) {
        byte[] raw = ByteUtils.hexToBytes(csv);
        int start = 8;
        // Characters 8 and 9 are parsed as one unsigned hex byte, so "2A" gives 42.
        String sid = csv.substring(start, start + 2);
        sensorId = Integer.parseInt(sid, 16);

        // Each axis is a signed whole byte plus the next byte as a fraction of 256: 0x02 0x80
        // gives 2.5, and 0xFF 0x40 gives -1 + 0.25 = -0.75.
        magX = raw[5] + (0xFF & raw[6]) / 256f;
        magY = raw[7] + (0xFF & raw[8]) / 256f;
        magZ = raw[9] + (0xFF & raw[10]) / 256f;

        // an integer part of -128 marks a missing reading
        if (((int) magX == (byte) 0x80) || ((int) magY == (byte) 0x80) || ((int) magZ == (byte) 0x80)) {
            // The int cast truncates toward zero, so only an exact -128.0 (fraction byte 0) is
            // flagged; then all three axes become Double.MIN_VALUE, the smallest positive double.
            magX = magY = magZ = Double.MIN_VALUE;
        }
    }

    public int getSensorId() {
        return sensorId;
    }
}
