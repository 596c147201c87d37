/*
 * Vibration frame. parseBody sets the type and fills the header fields from sections 0 to 2.
 * parseText stamps the time, then reads an intensity byte, a 32-bit count of seconds and an active
 * flag from characters 8 to 19 of the hex text.
 */
package app.sensor;

import util.ByteUtils;
import model.FrameType;
import java.math.BigInteger;

public class VibrationFrame extends Frame {
    private int intensity;
    private long durationMs;
    private boolean active;

    private void parseFields(String csv) {
        String s = csv.substring(8, 10);
        intensity = Integer.parseInt(s, 16);
        s = csv.substring(10, 18);
        BigInteger seconds = new BigInteger(s, 16);
        // intValue keeps only the low 32 bits, so "0000003C" gives 60000 ms and "FFFFFFFF" becomes
        // -1, giving -1000 ms.
        durationMs = 1000L * seconds.intValue();
        s = csv.substring(18, 20);
        // Any non-zero hex byte is true: "00" is false, "01" and "0A" are true.
        active = Integer.valueOf(s, 16) != 0;
    }

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameVibration);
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
        setType(FrameType.FrameVibration);
        parseFields(csv);
    }

    public int getIntensity() {
        return intensity;
    }
}
