/*
 * Parses a light sensor frame. parseBody copies the shared byte fields. parseText reads a sensor
 * id byte and a 16-bit illuminance from hex text. matches always returns false.
 */
package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class LightSensorFrame extends Frame {
    private int illuminance;
    private int sensorId;

    @Override
    public boolean matches(Frame frame) {
        return false;
    }

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameLightSensor);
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
        setType(FrameType.FrameLightSensor);
        this.illuminance = Integer.parseInt(str.substring(10, 14), 16);
        // 0x8000 marks an invalid reading
        if (this.illuminance == 32768) {
            // Integer.MIN_VALUE lies outside the 0–65535 range that a 16-bit reading can produce.
            this.illuminance = Integer.MIN_VALUE;
        }
        this.sensorId = Integer.parseInt(str.substring(8, 10), 16);
    }

    public int getSensorId() {
        return this.sensorId;
    }
}
