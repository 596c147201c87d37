package ota;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OtaProtocolTest {
    private final OtaProtocol protocol = new OtaProtocol();

    @Test
    public void imageIsSplitIntoSixteenByteChunks() {
        protocol.load(new byte[40]);
        assertEquals(3, protocol.getPacketCount());

        assertEquals(16, protocol.nextChunk().length);
        assertFalse(protocol.isLastChunk());
        assertEquals(16, protocol.nextChunk().length);
        assertEquals(2, protocol.getBlockCount());
        assertEquals(80, protocol.getProgressValue());
        assertEquals(8, protocol.nextChunk().length);
        assertTrue(protocol.isLastChunk());
        assertFalse(protocol.hasNextChunk());
    }

    @Test
    public void crcIsCcittAndAppendedLittleEndian() {
        int crc = protocol.computeCrc("123456789".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0x29B1, crc);

        byte[] packet = new byte[8];
        protocol.appendCrc(packet, crc);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, (byte) 0xB1, 0x29}, packet);
    }
}
