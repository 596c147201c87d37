package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import config.SensorUuids;
import config.ServiceUuids;
import ota.OtaProtocol;
import util.ByteUtils;
import util.CryptoUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the configurable beacon that the SDK talks to: a device, which is not rebuilt
 * here. It sends raw advertisement packets into Robolectric's LE scanner shadow, and it plays the
 * beacon behind Robolectric's Bluetooth GATT shadows, answering from its own state: it offers the
 * INFO, CONFIG, SENSOR and OTA services, decrypts the auth token and the commands written to
 * CONFIG, answers each command with a notification encrypted with the session key, and keeps the
 * image that an OTA update writes.
 */
public class StandInBeacon extends BluetoothGattCallback implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final int ADVERTISED_CHANNELS = 6;
    private static final byte[] FLAGS_RECORD = {0x02, 0x01, 0x06};

    public final String address;
    /** The MAC that the CONFIG value carries: the beacon's own unless set otherwise. */
    public String configMac;
    public String firmware = "2.4.1";
    /** The validation key of its firmware. */
    public byte[] key = ServiceUuids.defaultKey;
    /** Asked for after validation when not null. */
    public String password;
    public boolean hasConfigService = true;
    public boolean connectable = true;
    /** The frame type codes it supports, listed by FEATURE. */
    public int[] frameTypes = {};
    /** Trigger codes announced by the 0x1c masks. */
    public int[] triggerTypes = {};
    /** Broadcast rate bit of each channel, answered by 0x42. */
    public int rateMode;
    public String hwid = "0102030405";
    public String vendorKey = "0A0B0C0D";
    public String lotKey = "1112131415161718";
    /** Commands it leaves unanswered. */
    public final Set<Integer> silentCommands = new HashSet<>();
    public final List<Slot> slots = new ArrayList<>();
    /** Temperature and humidity history, 8 bytes a record: time, temperature, humidity. */
    public final List<byte[]> history = new ArrayList<>();
    /** OTA writes and reads it answers before it goes silent. */
    public int otaAnswers = Integer.MAX_VALUE;
    /** The image of the last OTA update, and whether its checksum packet was right. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public boolean checksumOk;

    private final List<byte[]> advertisements = new ArrayList<>();
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic config;
    private final BluetoothGattCharacteristic[] slotCharacteristics = new BluetoothGattCharacteristic[4];
    private byte[] sessionKey;
    private byte[] sessionHalf;
    private boolean otaReceiving;
    private int otaChunks;
    private int otaEvents;

    public StandInBeacon(String address) {
        this.address = address;
        this.configMac = address;
    }

    /** A slot holding a frame (its type byte, a second byte, then the payload) and its trigger. */
    public static class Slot {
        public final byte[] frame;
        public byte radioPower;
        public byte advertisedPower = -59;
        public int interval = 1000;
        public int trigger = -1;
        public int condition;
        public int duration;
        public byte power;
        public boolean flag;

        Slot(byte[] frame) {
            this.frame = frame;
        }
    }

    public Slot addSlot(byte... frame) {
        Slot slot = new Slot(frame);
        slots.add(slot);
        return slot;
    }

    /** A history record in the 8.8 fixed point of the beacon: a signed whole byte, then 1/256ths. */
    public void addRecord(int time, double temperature, double humidity) {
        history.add(ByteUtils.concat(ByteUtils.intToBytes(time), ByteUtils.concat(fixed(temperature), fixed(humidity))));
    }

    private static byte[] fixed(double value) {
        double whole = Math.floor(value);
        return new byte[]{(byte) whole, (byte) Math.round((value - whole) * 256)};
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

    private static byte[] record(int type, byte[] data) {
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
     * Puts its advertisements into the LE scanner shadow, and answers the GATT connections made
     * to its address.
     */
    public void install(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        for (byte[] packet : advertisements) {
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(packet), -60, 0));
        }
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        host = shadow.getGattCallback();
        shadow.setGattCallback(this);
        sessionKey = null;
        sessionHalf = ByteUtils.randomBytes(8);
        shadow.addDiscoverableService(infoService());
        if (hasConfigService) {
            shadow.addDiscoverableService(configService());
        }
        shadow.addDiscoverableService(sensorService());
        shadow.addDiscoverableService(otaService());
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    private BluetoothGattService infoService() {
        BluetoothGattService service = new BluetoothGattService(ServiceUuids.INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addReadable(service, ServiceUuids.MANUFACTURER, text("Stand-in"));
        addReadable(service, ServiceUuids.MODEL, text("SB-1"));
        addReadable(service, ServiceUuids.MAC_ADDRESS, text(address));
        addReadable(service, ServiceUuids.HARDWARE, text("1.0"));
        addReadable(service, ServiceUuids.FIRMWARE, text(firmware));
        addReadable(service, ServiceUuids.ACL, text(ServiceUuids.ACL_QUEUED));
        return service;
    }

    private BluetoothGattService configService() {
        BluetoothGattService service = new BluetoothGattService(ServiceUuids.CONFIG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        config = new BluetoothGattCharacteristic(ServiceUuids.CONFIG_CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        config.addDescriptor(new BluetoothGattDescriptor(ServiceUuids.NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        byte[] plain = ByteUtils.concat(ByteUtils.concat(mac(configMac), sessionHalf), new byte[]{0, (byte) (password != null ? 0x10 : 0)});
        config.setValue(encrypt(key, plain));
        service.addCharacteristic(config);
        return service;
    }

    private BluetoothGattService sensorService() {
        BluetoothGattService service = new BluetoothGattService(SensorUuids.SENSOR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        byte[] feature = new byte[frameTypes.length + 1];
        feature[0] = (byte) slots.size();
        for (int i = 0; i < frameTypes.length; i++) {
            feature[i + 1] = (byte) frameTypes[i];
        }
        addReadable(service, SensorUuids.FEATURE, feature);
        service.addCharacteristic(new BluetoothGattCharacteristic(SensorUuids.SLOT_INDEX, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        UUID[] slotUuids = {SensorUuids.SLOT_DATA, SensorUuids.SLOT_EXTRA, SensorUuids.SLOT_STATE, SensorUuids.SLOT_TYPE};
        for (int i = 0; i < slotUuids.length; i++) {
            slotCharacteristics[i] = addReadable(service, slotUuids[i], new byte[]{0});
        }
        return service;
    }

    private BluetoothGattService otaService() {
        BluetoothGattService service = new BluetoothGattService(ServiceUuids.NOTIFY_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ota = new BluetoothGattCharacteristic(ServiceUuids.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0);
        ota.setValue(new byte[]{0});
        service.addCharacteristic(ota);
        return service;
    }

    private static BluetoothGattCharacteristic addReadable(BluetoothGattService service, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0);
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] mac(String address) {
        return ByteUtils.hexToBytes(address.replace(":", ""));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        host.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        host.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        host.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (characteristic.getUuid().equals(ServiceUuids.WRITE_UUID) && ++otaEvents > otaAnswers) {
            return;
        }
        host.onCharacteristicRead(gatt, characteristic, value, status);
    }

    /** Takes what the phone wrote, acknowledges the write, then notifies its replies. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        byte[] value = characteristic.getValue();
        List<byte[]> replies = new ArrayList<>();
        if (uuid.equals(SensorUuids.SLOT_INDEX)) {
            selectSlot(slots.get(value[0]));
        } else if (uuid.equals(ServiceUuids.WRITE_UUID)) {
            if (++otaEvents > otaAnswers) {
                return;
            }
            receiveOta(value);
        } else if (uuid.equals(ServiceUuids.CONFIG_CHARACTERISTIC)) {
            if (sessionKey == null) {
                validate(decrypt(key, value));
            } else {
                answer(decrypt(sessionKey, value), replies);
            }
        }
        host.onCharacteristicWrite(gatt, characteristic, status);
        for (byte[] reply : replies) {
            config.setValue(encrypt(sessionKey, reply));
            host.onCharacteristicChanged(gatt, config);
        }
    }

    private void selectSlot(Slot slot) {
        slotCharacteristics[0].setValue(new byte[]{slot.radioPower});
        slotCharacteristics[1].setValue(new byte[]{slot.advertisedPower});
        slotCharacteristics[2].setValue(new byte[]{(byte) (slot.interval >> 8), (byte) slot.interval});
        slotCharacteristics[3].setValue(slot.frame);
    }

    /** The token: its MAC, the phone's half of the session key, two zero bytes. */
    private void validate(byte[] token) {
        if (Arrays.equals(Arrays.copyOfRange(token, 0, 6), mac(address))) {
            sessionKey = ByteUtils.concat(sessionHalf, Arrays.copyOfRange(token, 6, 14));
        }
    }

    private void answer(byte[] frame, List<byte[]> replies) {
        int command = frame[2] & 0xFF;
        byte[] payload = Arrays.copyOfRange(frame, 3, 3 + frame[1] - 1);
        if (silentCommands.contains(command)) {
            return;
        }
        switch (command) {
            case 0x13:
                boolean right = password != null && Arrays.equals(payload, text(password));
                replies.add(reply(command, right ? 0 : 1));
                break;
            case 0x16: {
                byte[] modes = new byte[2 * ADVERTISED_CHANNELS];
                for (int i = 0; i < ADVERTISED_CHANNELS; i++) {
                    modes[2 * i] = (byte) i;
                    modes[2 * i + 1] = (byte) (connectable ? 0 : 3);
                }
                replies.add(reply(command, modes));
                break;
            }
            case 0x1c:
                replies.add(triggerMasks());
                break;
            case 0x18: {
                Slot slot = slots.get(payload[0]);
                replies.add(reply(command, ByteUtils.concat(new byte[]{payload[0], (byte) slot.trigger},
                        ByteUtils.concat(ByteUtils.intToBytes(slot.condition),
                                new byte[]{(byte) slot.duration, (byte) (slot.duration >> 8), slot.power, (byte) (slot.flag ? 0 : 1)}))));
                break;
            }
            case 0x42:
                replies.add(reply(command, rateMode));
                break;
            case 0x29:
                lineBeacon(payload, replies);
                break;
            case 0x0a:
            case 0x3a:
            case 0x1B:
            case 0x17:
                replies.add(reply(command, 0));
                break;
            case 0x0C:
                for (byte[] record : history) {
                    replies.add(reply(command, record));
                }
                replies.add(reply(command, 0));
                break;
            default:
                break;
        }
    }

    /** Codes 0-15 in two masks (codes 8-15, then 0-7), or with a code of 16 or more in three. */
    private byte[] triggerMasks() {
        int mask = 0;
        for (int code : triggerTypes) {
            mask |= 1 << code;
        }
        if (mask >> 16 != 0) {
            return reply(0x1c, new byte[]{(byte) (mask >> 16), (byte) (mask >> 8), (byte) mask});
        }
        return reply(0x1c, new byte[]{(byte) (mask >> 8), (byte) mask});
    }

    /** Reads (0x01, 0x03) answer the keys; settings (0x00, 0x02) keep them and acknowledge. */
    private void lineBeacon(byte[] payload, List<byte[]> replies) {
        switch (payload[0]) {
            case 0x01:
                replies.add(reply(0x29, ByteUtils.hexToBytes("01" + hwid + vendorKey)));
                break;
            case 0x03:
                replies.add(reply(0x29, ByteUtils.hexToBytes("03" + lotKey)));
                break;
            case 0x00:
                String keys = ByteUtils.bytesToHex(Arrays.copyOfRange(payload, 1, 10));
                hwid = keys.substring(0, 10);
                vendorKey = keys.substring(10);
                replies.add(reply(0x29, new byte[]{0x00, 0x00}));
                break;
            case 0x02:
                lotKey = ByteUtils.bytesToHex(Arrays.copyOfRange(payload, 1, 9));
                replies.add(reply(0x29, new byte[]{0x02, 0x00}));
                break;
            default:
                break;
        }
    }

    /**
     * The start command [01 FF] opens the transfer, chunks are kept, and the checksum packet
     * [02 FF, count, its complement, CRC] closes it.
     */
    private void receiveOta(byte[] value) {
        if (value.length == 2 && value[0] == 0x01 && value[1] == (byte) 0xFF) {
            image.reset();
            otaChunks = 0;
            otaReceiving = true;
        } else if (otaReceiving && value.length == 8 && value[0] == 0x02 && value[1] == (byte) 0xFF) {
            int count = (value[2] & 0xFF) | (value[3] & 0xFF) << 8;
            int complement = (value[4] & 0xFF) | (value[5] & 0xFF) << 8;
            int crc = (value[6] & 0xFF) | (value[7] & 0xFF) << 8;
            byte[] packet = Arrays.copyOf(value, 8);
            packet[6] = 0;
            packet[7] = 0;
            checksumOk = count == otaChunks && complement == (~count & 0xFFFF) && crc == new OtaProtocol().computeCrc(packet);
            otaReceiving = false;
        } else if (otaReceiving) {
            image.write(value, 0, value.length);
            otaChunks++;
        }
    }

    private static byte[] reply(int command, int status) {
        return reply(command, new byte[]{(byte) status});
    }

    private static byte[] reply(int command, byte[] payload) {
        return ByteUtils.buildCommand((byte) command, payload);
    }

    private static byte[] encrypt(byte[] key, byte[] data) {
        try {
            return CryptoUtil.encrypt(key, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] decrypt(byte[] key, byte[] data) {
        try {
            return CryptoUtil.decrypt(key, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
