/*
 * Telemetry frame. parseBody fills the header fields from sections 0 to 2. parseText decodes a
 * voltage, a fixed-point current and two 32-bit counters from bytes 4 to 15 of the hex string.
 * matches always returns false.
 */
package app.sensor;

import util.ByteUtils;
import model.FrameType;

public class TelemetryFrame extends Frame {
    private int voltage;
    private double current;
    private int uptime;
    private int energy;

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameTLM);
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
        setType(FrameType.FrameTLM);

        byte[] data = ByteUtils.hexToBytes(csv);
        // The short cast makes bytes 4 and 5 signed, so 0xFFFE yields -2, not 65534.
        voltage = (short) (((data[4] & 0xFF) << 8) | (data[5] & 0xFF));
        current = data[6] + (0xFF & data[7]) / 256f;
        // Masking an int with 0xFFFFFFFF leaves it unchanged, so a top byte of 0x80 or higher
        // gives a negative energy; uptime below behaves the same way.
        energy = (((data[8] & 0xFF) << 24) | ((data[9] & 0xFF) << 16) | ((data[10] & 0xFF) << 8) | (data[11] & 0xFF)) & 0xFFFFFFFF;
        uptime = (((data[12] & 0xFF) << 24) | ((data[13] & 0xFF) << 16) | ((data[14] & 0xFF) << 8) | (data[15] & 0xFF)) & 0xFFFFFFFF;
    }

    @Override
    public boolean matches(Frame other) {
        return false;
    }
}
