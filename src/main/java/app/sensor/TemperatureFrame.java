/*
 * Temperature frame. parseBody sets the type and fills the header fields from sections 0 to 2.
 * parseText stamps the time, reads a sensor id from characters 8 and 9, and decodes a fixed-point
 * temperature from bytes 5 and 6.
 */
package app.sensor;

import util.ByteUtils;
import model.FrameType;

public class TemperatureFrame extends Frame {
    private int sensorId;
    private float temperature;

    @Override
    public void parseBody(byte[][] sections) {
        super.parseBody(sections);
        setType(FrameType.FrameTempSensor);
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
        setType(FrameType.FrameTempSensor);

        String s = csv.substring(8, 10);
        sensorId = Integer.parseInt(s, 16);

        byte[] text = ByteUtils.hexToBytes(csv);
        // Byte 5 is the signed whole part and byte 6 the fraction over 256, so 0x19 0x80 gives
        // 25.5.
        temperature = text[5] + (0xFF & text[6]) / 256f;

        // The cast truncates toward zero, so only -128.0 (fraction byte 0) matches; it is replaced
        // by Float.MIN_VALUE, a tiny positive float.
        if ((int) temperature == (byte) 0x80) {
            temperature = Float.MIN_VALUE;
        }
    }

    @Override
    public boolean matches(Frame other) {
        return super.matches(other);
    }

    public int getSensorId() {
        return sensorId;
    }
}
