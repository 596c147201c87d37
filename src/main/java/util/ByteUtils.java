package util;

import android.bluetooth.BluetoothGatt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * Byte, hex and frame helpers. Numbers are big-endian unless a caller says otherwise.
 */
public final class ByteUtils {
    /** Advertisement record types read by toJson. */
    private static final int AD_UUID16_INCOMPLETE = 0x02;
    private static final int AD_UUID16_COMPLETE = 0x03;
    private static final int AD_NAME_SHORT = 0x08;
    private static final int AD_NAME_COMPLETE = 0x09;
    private static final int AD_SERVICE_DATA16 = 0x16;
    private static final int AD_MANUFACTURER = 0xFF;
    private static final int FRAME_LENGTH = 16;
    private static final byte FRAME_HEADER = 0x01;
    private static final SecureRandom RANDOM = new SecureRandom();

    private ByteUtils() {
    }

    /** Unsigned big-endian value of all the bytes. */
    public static int bytesToInt(byte[] bytes) {
        return (int) toNumber(bytes);
    }

    public static int toInt(byte[] bytes) {
        return bytesToInt(bytes);
    }

    public static long toNumber(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = value << 8 | b & 0xFF;
        }
        return value;
    }

    public static int toUnsignedShort(byte[] bytes) {
        return bytesToInt(bytes) & 0xFFFF;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Upper-case hex, two characters a byte. */
    public static String bytesToHex(byte[] bytes) {
        return toHexWithSeparator(bytes, "");
    }

    public static String toHex(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static String bytesToString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    /** The UTF-8 text whose bytes the hex gives. */
    public static String hexToString(String hex) {
        return new String(hexToBytes(hex), StandardCharsets.UTF_8);
    }

    public static String toHexWithSeparator(byte[] bytes, String separator) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                hex.append(separator);
            }
            hex.append(String.format(Locale.ROOT, "%02X", bytes[i]));
        }
        return hex.toString();
    }

    /** Reverses the bytes in place. */
    public static void reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    public static byte[] concat(byte[] first, byte[] second) {
        byte[] bytes = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, bytes, first.length, second.length);
        return bytes;
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * The 16-byte frame in which commands go out and replies come back: a header byte, 1 + the
     * payload's length, the command, then the payload, zero padded.
     */
    public static byte[] buildCommand(byte command, byte[] payload) {
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = FRAME_HEADER;
        frame[1] = (byte) (payload.length + 1);
        frame[2] = command;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return frame;
    }

    public static void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            gatt.close();
        }
    }

    /**
     * Reads the length-type-value records of a raw advertisement. serviceData and
     * manufacturerData are upper-case hex that starts with the service UUID or company id as the
     * record holds it, serviceUUIDs the 16-bit UUIDs the same way; a field the advertisement
     * lacks is left out.
     */
    public static JSONObject toJson(byte[] scanRecord) {
        JSONObject json = new JSONObject();
        JSONArray uuids = new JSONArray();
        try {
            int i = 0;
            while (i + 1 < scanRecord.length) {
                int length = scanRecord[i] & 0xFF;
                if (length == 0 || i + 1 + length > scanRecord.length) {
                    break;
                }
                byte[] data = Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
                switch (scanRecord[i + 1] & 0xFF) {
                    case AD_UUID16_INCOMPLETE:
                    case AD_UUID16_COMPLETE:
                        for (int u = 0; u + 1 < data.length; u += 2) {
                            uuids.put(bytesToHex(Arrays.copyOfRange(data, u, u + 2)));
                        }
                        json.put("serviceUUIDs", uuids);
                        break;
                    case AD_NAME_SHORT:
                    case AD_NAME_COMPLETE:
                        json.put("localName", new String(data, StandardCharsets.UTF_8));
                        break;
                    case AD_SERVICE_DATA16:
                        json.put("serviceData", bytesToHex(data));
                        break;
                    case AD_MANUFACTURER:
                        json.put("manufacturerData", bytesToHex(data));
                        break;
                    default:
                        break;
                }
                i += 1 + length;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
