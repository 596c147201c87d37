/*
 * Frame identified by a namespace string and an instance string. parseBody takes them from the
 * fourth section after its first two bytes. parseText takes them straight from hex characters 8 to
 * 27 and 28 to 39, and keeps byte 3 as uidType. matches and getDetails use only these two strings.
 */
package app.sensor;

import util.ByteUtils;
import model.FrameType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class UidFrame extends Frame {
    private String namespaceId = "";
    private String instanceId = "";
    private int uidType;

    @Override
    public HashMap<String, String> getDetails() {
        // A LinkedHashMap keeps the namespace entry ahead of the instance entry when iterated,
        // even though the declared type is HashMap.
        HashMap<String, String> details = new LinkedHashMap<>();
        details.put("NameSpace ID", namespaceId);
        details.put("Instance ID", instanceId);
        return details;
    }

    @Override
    public boolean matches(Frame other) {
        // The type check runs first, so a frame of another type returns false without casting. A
        // frame with the same type but another class throws ClassCastException.
        return other.getType() == getType()
                && namespaceId.equals(((UidFrame) other).getNamespaceId())
                && instanceId.equals(((UidFrame) other).getInstanceId());
    }

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameUID);
        byte[] p = sections[0];
        byte[] s = sections[1];
        byte[] v = sections[2];
        byte[] pl = sections[3];
        primaryByte = p[0];
        secondaryByte = s[0];
        payloadValue = ByteUtils.bytesToInt(v);
        String payloadStr = ByteUtils.bytesToString(Arrays.copyOfRange(pl, 2, pl.length));
        // The decoded text must hold at least 32 characters, or substring throws
        // StringIndexOutOfBoundsException.
        namespaceId = payloadStr.substring(0, 20);
        instanceId = payloadStr.substring(20, 32);
    }

    @Override
    public void parseText(String csv) {
        super.parseText(csv);
        setType(FrameType.FrameUID);
        byte[] raw = ByteUtils.hexToBytes(csv);
        uidType = raw[3];
        namespaceId = csv.substring(8, 28);
        instanceId = csv.substring(28, 40);
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getNamespaceId() {
        return namespaceId;
    }
}
