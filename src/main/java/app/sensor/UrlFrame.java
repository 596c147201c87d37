/*
 * Frame whose only decoded field is a URL. parseBody decodes it with TextCodec from the fourth
 * section after its first two bytes, stopping at a 0xFF byte. parseText decodes it from byte 4
 * onward and keeps byte 3 as flags. getUrl and matches compare the URL with spaces removed.
 */
package app.sensor;

import util.ByteUtils;
import util.TextCodec;
import model.FrameType;
import java.util.Arrays;
import java.util.HashMap;

public class UrlFrame extends Frame {
    private int flags;
    private String url;

    @Override
    public HashMap<String, String> getDetails() {
        HashMap<String, String> details = new HashMap<>();
        details.put("Url", url);
        return details;
    }

    @Override
    public boolean matches(Frame other) {
        // Both sides drop every space, so "a b" matches "ab". url stays null until a parse method
        // runs, and calling trim on it then throws NullPointerException.
        return other.getType() == getType()
                && url.trim().replaceAll(" ", "").equals(((UrlFrame) other).getUrl().trim().replace(" ", ""));
    }

    @Override
    public void parseBody(byte[][] sections) {
        setType(FrameType.FrameURL);
        byte[] p = sections[0];
        byte[] s = sections[1];
        byte[] v = sections[2];
        byte[] pl = sections[3];
        primaryByte = p[0];
        secondaryByte = s[0];
        payloadValue = ByteUtils.bytesToInt(v);
        byte[] cd = Arrays.copyOfRange(pl, 2, pl.length);

        // the URL ends at the first 0xFF byte, if any
        int end = -1;
        for (int i = 0; i < cd.length; i++) {
            // A 0xFF byte reads as -1 because Java bytes are signed.
            if (cd[i] == -1) {
                end = i;
                break;
            }
        }
        // With no terminator, the whole remainder is decoded; with one at index 5, only bytes 0 to
        // 4 are decoded.
        url = (end == -1)
                ? TextCodec.decode(cd)
                : TextCodec.decode(Arrays.copyOfRange(cd, 0, end));
    }

    @Override
    public void parseText(String csv) {
        super.parseText(csv);
        setType(FrameType.FrameURL);
        byte[] raw = ByteUtils.hexToBytes(csv);
        flags = raw[3];
        url = TextCodec.decode(Arrays.copyOfRange(raw, 4, raw.length));
    }

    public String getUrl() {
        return url.trim().replaceAll(" ", "");
    }
}
