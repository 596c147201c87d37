package util;

/**
 * Decodes the URL of a URL frame: a scheme byte, then text in which the bytes 0x00 to 0x0D stand
 * for the common domain endings (the Eddystone-URL encoding).
 */
public final class TextCodec {
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private TextCodec() {
    }

    public static String decode(byte[] data) {
        StringBuilder url = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            if (i == 0) {
                url.append(b < SCHEMES.length ? SCHEMES[b] : "");
            } else if (b < EXPANSIONS.length) {
                url.append(EXPANSIONS[b]);
            } else {
                url.append((char) b);
            }
        }
        return url.toString();
    }
}
