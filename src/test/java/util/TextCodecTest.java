package util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TextCodecTest {

    @Test
    public void decodeExpandsSchemeAndEndings() {
        assertEquals("https://example.com", TextCodec.decode(new byte[]{0x03, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0x07}));
        assertEquals("http://www.a.org/b", TextCodec.decode(new byte[]{0x00, 'a', 0x01, 'b'}));
    }
}
