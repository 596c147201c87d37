/*
 * Parses iBeacon advertisements from raw byte sections or from hex text, filling UUID, major,
 * minor and an RSSI byte through parseFields. The legacy flag picks the hex layout. parseBody sets
 * that flag to true itself, while parseText uses whatever setLegacy set earlier, which is false by
 * default, so call setLegacy before parseText. matches and getDetails both key on UUID, major and
 * minor.
 */
package app.sensor;

import model.FrameType;
import util.Logger;
import util.FrameBuilder;
import util.ByteUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import android.text.TextUtils;

public class IBeaconFrame extends Frame {
    private boolean legacy;
    private int major;
    private int minor;
    private int rssi;
    private String uuid;

    // legacy data starts with the UUID, otherwise it follows an 8-character prefix
    private void parseFields(String str) {
        // Empty input, or input shorter than 40 legacy or 50 non-legacy characters, returns early
        // and leaves any earlier values in place.
        byte[] bytes;
        if (this.legacy) {
            if (TextUtils.isEmpty(str) || str.length() < 40) {
                return;
            }
            this.uuid = FrameBuilder.toUuid(str.substring(0, 32));
            this.major = Integer.parseInt(str.substring(32, 36), 16);
            this.minor = Integer.parseInt(str.substring(36, 40), 16);
            bytes = ByteUtils.hexToBytes(str);
            // In the legacy layout the RSSI is the second-to-last byte, read signed, so 0xC5 gives
            // -59.
            this.rssi = bytes[bytes.length - 2];
        } else {
            if (TextUtils.isEmpty(str) || str.length() < 50) {
                return;
            }
            this.uuid = FrameBuilder.toUuid(str.substring(8, 40));
            this.major = Integer.parseInt(str.substring(40, 44), 16);
            this.minor = Integer.parseInt(str.substring(44, 48), 16);
            bytes = ByteUtils.hexToBytes(str);
            // In the non-legacy layout the RSSI is the last byte instead.
            this.rssi = bytes[bytes.length - 1];
        }
    }

    @Override
    public HashMap<String, String> getDetails() {
        HashMap<String, String> details = new LinkedHashMap<>();
        details.put("UUID", this.uuid);
        details.put("Major", String.valueOf(this.major));
        details.put("Minor", String.valueOf(this.minor));
        return details;
    }

    @Override
    public boolean matches(Frame frame) {
        if (frame.getType() == getType()) {
            // The cast relies on the frame type identifying the class, and uuid is only non-null
            // after a parse that passed the length check.
            IBeaconFrame iBeaconFrame = (IBeaconFrame) frame;
            if (this.uuid.equals(iBeaconFrame.getUuid()) && this.major == iBeaconFrame.getMajor() && this.minor == iBeaconFrame.getMinor()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameiBeacon);
        // Byte-section bodies always use the legacy layout, whatever setLegacy set.
        this.legacy = true;
        byte[] p = sections[0];
        byte[] v = sections[2];
        byte[] pl = sections[3];
        this.primaryByte = p[0];
        this.secondaryByte = pl[22];
        this.payloadValue = ByteUtils.bytesToInt(v);
        // Dropping the first two payload bytes puts the UUID at the start, as the legacy layout
        // expects.
        parseFields(ByteUtils.bytesToHex(Arrays.copyOfRange(pl, 2, pl.length)));
        Logger.log("devuser", "advtxPower " + this.secondaryByte);
    }

    @Override
    public void parseText(String str) {
        super.parseText(str);
        setType(FrameType.FrameiBeacon);
        parseFields(str);
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }
}
