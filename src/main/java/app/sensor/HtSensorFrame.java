/*
 * Parses a temperature and humidity sensor frame. parseBody copies the shared byte fields.
 * parseText reads two fixed-point readings and a sensor id from hex text. matches always returns
 * false.
 */
package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class HtSensorFrame extends Frame {
    private double humidity;
    private int sensorId;
    private double temperature;

    @Override
    public boolean matches(Frame frame) {
        return false;
    }

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameHTSensor);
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
        setType(FrameType.FrameHTSensor);
        byte[] bytes = ByteUtils.hexToBytes(str);
        // Each reading is an integer byte plus a fraction byte over 256: 0x19 and 0x40 give 25 +
        // 64/256 = 25.25.
        this.temperature = bytes[5] + (bytes[6] & 0xFF) / 256f;
        this.humidity = bytes[7] + (bytes[8] & 0xFF) / 256f;
        // an integer part of -128 marks an invalid reading
        if (((int) this.temperature) == -128 || ((int) this.humidity) == -128) {
            // Both readings become Double.MIN_VALUE together when either one carries the invalid
            // marker.
            this.temperature = Double.MIN_VALUE;
            this.humidity = Double.MIN_VALUE;
        }
        this.sensorId = Integer.parseInt(str.substring(8, 10), 16);
    }

    public int getSensorId() {
        return this.sensorId;
    }
}
