/*
 * Parses an acceleration sensor frame either from byte sections or from hex text, and both paths
 * stamp the type FrameAccSensor. parseBody copies the first byte of sections 0 and 1 and converts
 * section 2 to an int. parseText reads a sensor id and three fixed-point axis readings. matches
 * always returns false, so these frames never pair with another frame.
 */
package app.sensor;

import model.FrameType;
import util.Logger;
import util.ByteUtils;

import java.util.Arrays;

public class AccSensorFrame extends Frame {
    private double accelX;
    private double accelY;
    private double accelZ;
    private int sensorId;

    @Override
    public boolean matches(Frame frame) {
        return false;
    }

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameAccSensor);
        byte[] p = sections[0];
        byte[] s = sections[1];
        byte[] v = sections[2];
        this.primaryByte = p[0];
        this.secondaryByte = s[0];
        this.payloadValue = ByteUtils.bytesToInt(v);
        Logger.log("AccFrame", "updateConnectionValue " + Arrays.toString(sections) + " " + this.payloadValue);
    }

    @Override
    public void parseText(String str) {
        super.parseText(str);
        setType(FrameType.FrameAccSensor);
        byte[] bytes = ByteUtils.hexToBytes(str);
        // Hex characters 8–9, which are byte 4 of the frame, hold the sensor id.
        this.sensorId = Integer.parseInt(str.substring(8, 10), 16);
        // Each axis is a signed integer byte plus an unsigned fraction byte over 256: bytes 0xFF
        // and 0x80 give -1 + 128/256 = -0.5.
        this.accelX = bytes[5] + (bytes[6] & 0xFF) / 256f;
        this.accelY = bytes[7] + (bytes[8] & 0xFF) / 256f;
        this.accelZ = bytes[9] + (bytes[10] & 0xFF) / 256f;
        // an integer part of -128 marks an invalid reading
        if (((int) this.accelX) == -128 || ((int) this.accelY) == -128 || ((int) this.accelZ) == -128) {
            // All three axes are replaced together, so one invalid axis invalidates the whole
            // reading.
            this.accelX = Double.MIN_VALUE;
            this.accelY = Double.MIN_VALUE;
            this.accelZ = Double.MIN_VALUE;
        }
    }

    public int getSensorId() {
        return this.sensorId;
    }
}
