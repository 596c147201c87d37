package app.sensor;

import model.FrameType;
import util.Logger;
import util.FrameBuilder;
import util.ByteUtils;

import java.text.SimpleDateFormat;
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
     * Expects hex text with the UUID first: 32 chars UUID, 4 major, 4 minor, 2 reserved, then an
     * optional 2-char reference RSSI.
     */
    private void parseFields(String str) {
        Logger.log("setValue", "manufacturerData=" + str);
        this.uuid = FrameBuilder.toUuid(str.substring(0, 32));
        Logger.log("AltBeaconFrame", "uuid=" + this.uuid);
        this.major = Integer.parseInt(str.substring(32, 36), 16);
        this.minor = Integer.parseInt(str.substring(36, 40), 16);
        byte[] bytes = ByteUtils.hexToBytes(str.substring(40, 42));
        // Going through a byte keeps the sign, so FF gives -1. The reference RSSI below is parsed
        // unsigned, so FF there gives 255.
        this.reserved = bytes[bytes.length - 1];
        // Text that ends after the reserved byte gets a reference RSSI of 100.
        if (str.length() > 42) {
            this.refRssi = Integer.parseInt(str.substring(42, 44), 16);
        } else {
            this.refRssi = 100;
        }
    }

    @Override
    public HashMap<String, String> getDetails() {
        // The map keeps insertion order, so iteration yields UUID, Major, then Minor.
        HashMap linkedHashMap = new LinkedHashMap();
        linkedHashMap.put("UUID", this.uuid);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("");
        stringBuilder.append(this.major);
        linkedHashMap.put("Major", stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("");
        stringBuilder.append(this.minor);
        linkedHashMap.put("Minor", stringBuilder.toString());
        return linkedHashMap;
    }

    @Override
    public boolean matches(Frame frame) {
        // Equal type is taken to mean an AltBeaconFrame. Identity is UUID plus major and minor;
        // power and RSSI fields are ignored.
        if (frame.getType() == getType()) {
            AltBeaconFrame altBeaconFrame = (AltBeaconFrame) frame;
            // This frame's uuid must already be parsed; a null uuid throws here.
            if (this.uuid.equals(altBeaconFrame.getUuid()) && this.major == altBeaconFrame.getMajor() && this.minor == altBeaconFrame.getMinor()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parseBody(byte[][] sections) {
        // This logs the field before it is assigned below, so it shows the earlier value.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("advtxPower ");
        stringBuilder.append(this.secondaryByte);
        Logger.log("devuser", stringBuilder.toString());
        setType(FrameType.FrameAltBeacon);
        // Expects four segments. The fourth must hold at least 23 bytes, since byte 22 is read.
        byte[] p = sections[0];
        byte[] s = sections[1];
        byte[] v = sections[2];
        byte[] pl = sections[3];
        stringBuilder = new StringBuilder();
        stringBuilder.append("radioTxpowerbtyes ");
        stringBuilder.append(Arrays.toString(p));
        Logger.log("devuser", stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("advTxpowerbytes ");
        stringBuilder.append(Arrays.toString(s));
        Logger.log("devuser", stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("advIntervalbytes ");
        stringBuilder.append(Arrays.toString(v));
        Logger.log("devuser", stringBuilder.toString());
        stringBuilder = new StringBuilder();
        stringBuilder.append("advSlotDatabytes ");
        stringBuilder.append(Arrays.toString(pl));
        Logger.log("devuser", stringBuilder.toString());
        this.primaryByte = p[0];
        // Power comes from byte 22 of the fourth segment, not from the second segment as in the
        // simpler frame types.
        this.secondaryByte = pl[22];
        stringBuilder = new StringBuilder();
        stringBuilder.append("altbeacon advtxPower ");
        stringBuilder.append(this.secondaryByte);
        Logger.log("devuser", stringBuilder.toString());
        this.payloadValue = ByteUtils.bytesToInt(v);
        stringBuilder = new StringBuilder();
        stringBuilder.append("advSlotDatabytes hex ");
        stringBuilder.append(ByteUtils.bytesToHex(pl));
        Logger.log("devuser", stringBuilder.toString());
        // The first two bytes of the fourth segment are dropped so the hex text starts at the UUID
        // that parseFields expects.
        parseFields(ByteUtils.bytesToHex(Arrays.copyOfRange(pl, 2, pl.length)));
        stringBuilder = new StringBuilder();
        stringBuilder.append("advtxPower ");
        stringBuilder.append(this.secondaryByte);
        Logger.log("devuser", stringBuilder.toString());
    }

    @Override
    public void parseText(String str) {
        System.currentTimeMillis();
        new SimpleDateFormat("yyyyMMddhhmm ss SSS");
        super.parseText(str);
        setType(FrameType.FrameAltBeacon);
        // The first 8 hex characters are a prefix; field parsing starts after it.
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
