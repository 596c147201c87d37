package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import util.ByteUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the configurable beacon that the SDK talks to: a device, which is not rebuilt
 * here. It sends raw advertisement packets into Robolectric's LE scanner shadow.
 */
public class StandInBeacon {
    private static final byte[] FLAGS_RECORD = {0x02, 0x01, 0x06};

    public final String address;

    private final List<byte[]> advertisements = new ArrayList<>();

    public StandInBeacon(String address) {
        this.address = address;
    }

    public void advertise(byte[]... records) {
        advertisements.add(packet(records));
    }

    /** One advertisement packet: the flags record, then the given records. */
    public static byte[] packet(byte[]... records) {
        byte[] packet = FLAGS_RECORD;
        for (byte[] record : records) {
            packet = ByteUtils.concat(packet, record);
        }
        return packet;
    }

    public static byte[] record(int type, byte[] data) {
        return ByteUtils.concat(new byte[]{(byte) (data.length + 1), (byte) type}, data);
    }

    public static byte[] serviceData(int uuid, String hex) {
        return record(0x16, ByteUtils.concat(littleEndian(uuid), ByteUtils.hexToBytes(hex)));
    }

    public static byte[] manufacturerData(int companyId, String hex) {
        return record(0xFF, ByteUtils.concat(littleEndian(companyId), ByteUtils.hexToBytes(hex)));
    }

    public static byte[] serviceUuid(int uuid) {
        return record(0x03, littleEndian(uuid));
    }

    public static byte[] name(String name) {
        return record(0x09, name.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] littleEndian(int uuid) {
        return new byte[]{(byte) uuid, (byte) (uuid >> 8)};
    }

    /**
     * Puts its advertisements into the LE scanner shadow.
     */
    public void install(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        for (byte[] packet : advertisements) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(packet), -60, 0));
        }
    }
}
