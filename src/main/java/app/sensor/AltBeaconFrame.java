/*
 * Parses AltBeacon advertisements from raw byte sections or from hex text, and both paths hand
 * manufacturer-data hex to parseFields. parseFields fills the UUID, major, minor, a reserved byte
 * and a reference RSSI. matches treats two frames of the same type as the same beacon when UUID,
 * major and minor are all equal, and getDetails exposes those three values. parseBody needs at
 * least four sections, with at least 23 bytes in the payload section.
 */
package app.sensor;

import model.FrameType;
import util.Logger;
import util.FrameBuilder;
import util.ByteUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AltBeaconFrame extends Frame {
    private String uuid;
    private int major;
    private int minor;
    private int refRssi;
    private int reserved;

    /**
     * Needs at least 42 hex characters: 32 for the UUID, 4 each for major and minor, and 2 for the
     * reserved byte. The reserved byte is read signed (C5 gives -59), while the optional RSSI pair
     * is parsed unsigned (C5 gives 197); without that pair the RSSI defaults to 100.
     */
    private void parseFields(String str) {
        Logger.log("setValue", "manufacturerData=" + str);
        this.uuid = FrameBuilder.toUuid(str.substring(0, 32));
        Logger.log("AltBeaconFrame", "uuid=" + this.uuid);
        this.major = Integer.parseInt(str.substring(32, 36), 16);
        this.minor = Integer.parseInt(str.substring(36, 40), 16);
        byte[] bytes = ByteUtils.hexToBytes(str.substring(40, 42));
        this.reserved = bytes[bytes.length - 1];
        if (str.length() > 42) {
            this.refRssi = Integer.parseInt(str.substring(42, 44), 16);
        } else {
            this.refRssi = 100;
        }
    }

    @Override
    public HashMap<String, String> getDetails() {
        // A LinkedHashMap keeps UUID, Major and Minor in insertion order for display.
        HashMap<String, String> details = new LinkedHashMap<>();
        details.put("UUID", this.uuid);
        details.put("Major", String.valueOf(this.major));
        details.put("Minor", String.valueOf(this.minor));
        return details;
    }

    @Override
    public boolean matches(Frame frame) {
        if (frame.getType() == getType()) {
            // The cast relies on an equal frame type meaning both objects are AltBeaconFrame, and
            // this frame's uuid must already be parsed for the comparison.
            AltBeaconFrame altBeaconFrame = (AltBeaconFrame) frame;
            if (this.uuid.equals(altBeaconFrame.getUuid()) && this.major == altBeaconFrame.getMajor() && this.minor == altBeaconFrame.getMinor()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parseBody(byte[][] sections) {
        Logger.log("devuser", "advtxPower " + this.secondaryByte);
        setType(FrameType.FrameAltBeacon);
        byte[] p = sections[0];
        byte[] s = sections[1];
        byte[] v = sections[2];
        byte[] pl = sections[3];
        Logger.log("devuser", "radioTxpowerbtyes " + Arrays.toString(p));
        Logger.log("devuser", "advTxpowerbytes " + Arrays.toString(s));
        Logger.log("devuser", "advIntervalbytes " + Arrays.toString(v));
        Logger.log("devuser", "advSlotDatabytes " + Arrays.toString(pl));
        this.primaryByte = p[0];
        // Byte 22 of the payload section becomes secondaryByte, which the logging calls the
        // advertised TX power.
        this.secondaryByte = pl[22];
        Logger.log("devuser", "altbeacon advtxPower " + this.secondaryByte);
        this.payloadValue = ByteUtils.bytesToInt(v);
        Logger.log("devuser", "advSlotDatabytes hex " + ByteUtils.bytesToHex(pl));
        // The first two payload bytes are dropped, and the rest is passed to parseFields as hex.
        parseFields(ByteUtils.bytesToHex(Arrays.copyOfRange(pl, 2, pl.length)));
        Logger.log("devuser", "advtxPower " + this.secondaryByte);
    }

    @Override
    public void parseText(String str) {
        super.parseText(str);
        setType(FrameType.FrameAltBeacon);
        // The first 8 hex characters are a prefix that parseFields never reads.
        parseFields(str.substring(8, str.length()));
    }

    public int getRefRssi() {
        return this.refRssi;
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
}
