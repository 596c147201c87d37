/*
 * Six-axis frame. parseBody fills the header fields from sections 0 to 2 without calling the base.
 * parseText stamps the time, then decodes an accelerometer triple and a gyroscope triple from
 * bytes 4 to 15 of the hex string.
 */
package app.sensor;

import util.ByteUtils;
import model.FrameType;

public class SixAxisFrame extends Frame {
    private double accelX;
    private double accelY;
    private double accelZ;
    private double gyroX;
    private double gyroY;
    private double gyroZ;

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameSixAxis);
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
        setType(FrameType.FrameSixAxis);
        parseDataString(csv);
    }

    private void parseDataString(String csv) {
        byte[] raw = ByteUtils.hexToBytes(csv);
        // Each value pairs a signed whole byte with an unsigned fraction byte over 256, so 0x01
        // 0x40 gives 1.25.
        accelX = raw[4] + (0xFF & raw[5]) / 256f;
        accelY = raw[6] + (0xFF & raw[7]) / 256f;
        accelZ = raw[8] + (0xFF & raw[9]) / 256f;
        // The two triples are flagged separately. A whole part of exactly -128.0 in any accel axis
        // resets only the accel triple to Double.MIN_VALUE, and the gyro triple is checked on its
        // own below.
        if (((int) accelX == (byte) 0x80) || ((int) accelY == (byte) 0x80) || ((int) accelZ == (byte) 0x80)) {
            accelX = accelY = accelZ = Double.MIN_VALUE;
        }

        gyroX = raw[10] + (0xFF & raw[11]) / 256f;
        gyroY = raw[12] + (0xFF & raw[13]) / 256f;
        gyroZ = raw[14] + (0xFF & raw[15]) / 256f;
        if (((int) gyroX == (byte) 0x80) || ((int) gyroY == (byte) 0x80) || ((int) gyroZ == (byte) 0x80)) {
            gyroX = gyroY = gyroZ = Double.MIN_VALUE;
        }
    }
}
