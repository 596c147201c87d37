/*
 * Parses a LINE beacon payload from hex text, or from the payload section of a byte body, through
 * parseFields. Each field is read only when the input is long enough, so short input leaves the
 * later fields null or zero.
 */
package app.sensor;

import model.FrameType;
import util.ByteUtils;

import java.util.Arrays;

public class LineBeaconFrame extends Frame {
    private int batteryLevel;
    private int counter;
    private String deviceId;
    private String flags;
    private String segment;

    private void parseFields(String str) {
        byte[] bytes = ByteUtils.hexToBytes(str);
        // Offsets count hex characters: the device id is at 6–15, the signed battery byte is byte
        // 8 (characters 16–17), the segment is at 18–25, the counter at 26–29 and the flags at
        // 30–31.
        if (str.length() >= 16) {
            this.deviceId = str.substring(6, 16);
        }
        if (bytes.length > 8) {
            this.batteryLevel = bytes[8];
        }
        if (str.length() >= 26) {
            this.segment = str.substring(18, 26);
        }
        if (str.length() >= 30) {
            this.counter = Integer.parseInt(str.substring(26, 30), 16);
        }
        if (str.length() >= 32) {
            this.flags = str.substring(30, 32);
        }
    }

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameLineBeacon);
        byte[] p = sections[0];
        byte[] s = sections[1];
        byte[] v = sections[2];
        byte[] pl = sections[3];
        this.primaryByte = p[0];
        this.secondaryByte = s[0];
        this.payloadValue = ByteUtils.bytesToInt(v);
        // The first two payload bytes are dropped before the remaining bytes are converted to hex.
        parseFields(ByteUtils.bytesToHex(Arrays.copyOfRange(pl, 2, pl.length)));
    }

    @Override
    public void parseText(String str) {
        super.parseText(str);
        setType(FrameType.FrameLineBeacon);
        parseFields(str);
    }
}
