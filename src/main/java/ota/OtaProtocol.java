package ota;

import java.util.Arrays;

/**
 * Splits a firmware image into the 16-byte chunks that are written one by one (the last may be
 * shorter), counts them and gives the CRC of the checksum packet.
 */
public class OtaProtocol {
    private static final int CHUNK_SIZE = 16;

    private byte[] image;
    private int offset;

    public void load(byte[] image) {
        this.image = image;
        this.offset = 0;
    }

    /** Chunks in the whole image. */
    public int getPacketCount() {
        return (image.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    /** Chunks handed out so far. */
    public int getBlockCount() {
        return (offset + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    /** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF. */
    public int computeCrc(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Puts the CRC in the packet's last two bytes, little-endian. */
    public void appendCrc(byte[] packet, int crc) {
        packet[packet.length - 2] = (byte) (crc & 0xFF);
        packet[packet.length - 1] = (byte) ((crc >> 8) & 0xFF);
    }

    public boolean hasNextChunk() {
        return image != null && offset < image.length;
    }

    public byte[] nextChunk() {
        int end = Math.min(offset + CHUNK_SIZE, image.length);
        byte[] chunk = Arrays.copyOfRange(image, offset, end);
        offset = end;
        return chunk;
    }

    /** Whether the chunk last handed out ends the image. */
    public boolean isLastChunk() {
        return offset == image.length;
    }

    public boolean isTransferring() {
        return image != null;
    }

    public int getProgressValue() {
        return image == null || image.length == 0 ? 0 : offset * 100 / image.length;
    }

    public void reset() {
        image = null;
        offset = 0;
    }
}
