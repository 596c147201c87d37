/*
 * Wraps Android's GATT client so that callers name devices by Bluetooth address and GATT
 * operations never overlap. connect keeps each device's BluetoothGatt in a map. Reads and writes
 * become Request objects on a FIFO queue, and runNext, posted to the main looper, starts the head
 * request only while no request is current. The shared bluetoothCallback forwards every event to
 * the GattCallback. For read and write completions it also calls finish with the event's
 * characteristic UUID, which clears the current request and posts the next one.
 */
package app.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * Android's GATT client, by device address. Reads and writes run one at a time, in the order
 * they were issued: the next starts on the main looper once the last one's callback came, or at
 * once when it could not start. Every GATT event goes to the GattCallback set here.
 */
public class BleGattClient {
    private static BleGattClient instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds one BluetoothGatt per address: connect fills it and disconnect empties it. A request
     * whose address has no entry fails to start and is skipped.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final LinkedList<Request> requests = new LinkedList<>();
    /**
     * The request whose GATT callback is still awaited. While it is set, runNext starts nothing,
     * so at most one operation is in flight across all devices.
     */
    private Request current;
    private GattCallback callback;

    public static synchronized BleGattClient getInstance() {
        if (instance == null) {
            instance = new BleGattClient();
        }
        return instance;
    }

    public void setCallback(GattCallback callback) {
        this.callback = callback;
    }

    public synchronized void connect(Context context, String address) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect is false, so the stack makes a direct connection attempt. Connecting the
        // same address again replaces the stored entry.
        gatts.put(address, device.connectGatt(context, false, bluetoothCallback, BluetoothDevice.TRANSPORT_LE));
    }

    /**
     * Drops the device's requests that have not run, and closes its connection.
     */
    public synchronized void disconnect(String address) {
        // Queued requests for this address are removed first, so runNext cannot start one on a
        // connection that is about to close.
        requests.removeIf(request -> request.address.equals(address));
        // If this device's request is in flight, finish releases the queue now. finish matches by
        // characteristic UUID only.
        if (current != null && current.address.equals(address)) {
            finish(current.characteristic);
        }
        BluetoothGatt gatt = gatts.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void readCharacteristic(String address, UUID service, UUID characteristic) {
        enqueue(new Request(address, service, characteristic, null, null));
    }

    public void writeCharacteristic(String address, UUID service, UUID characteristic, byte[] value) {
        enqueue(new Request(address, service, characteristic, null, value));
    }

    public void writeDescriptor(String address, UUID service, UUID characteristic, UUID descriptor, byte[] value) {
        enqueue(new Request(address, service, characteristic, descriptor, value));
    }

    private synchronized void enqueue(Request request) {
        requests.add(request);
        // Posting, rather than calling runNext directly, lets callers enqueue from any thread,
        // while each start happens on the main looper.
        mainHandler.post(this::runNext);
    }

    private synchronized void runNext() {
        // Does nothing while a request awaits its callback. That request's finish posts runNext
        // again, so queued requests are picked up later.
        if (current != null || requests.isEmpty()) {
            return;
        }
        Request request = requests.poll();
        current = request;
        // A request that cannot start gets no GATT callback. It is finished at once so the queue
        // does not stay blocked on it.
        if (!request.start(gatts.get(request.address))) {
            finish(request.characteristic);
        }
    }

    /**
     * Ends the running request when the event is about its characteristic.
     */
    private synchronized void finish(UUID characteristic) {
        // Comparing the UUID keeps an event about another characteristic from releasing the
        // running request.
        if (current != null && current.characteristic.equals(characteristic)) {
            current = null;
            mainHandler.post(this::runNext);
        }
    }

    private static final class Request {
        final String address;
        final UUID service;
        final UUID characteristic;
        final UUID descriptor;
        /** null for a read. */
        final byte[] value;

        Request(String address, UUID service, UUID characteristic, UUID descriptor, byte[] value) {
            this.address = address;
            this.service = service;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }

        boolean start(BluetoothGatt gatt) {
            // A missing connection, service or characteristic each leads to false, which runNext
            // treats as a failed start.
            BluetoothGattService gattService = gatt == null ? null : gatt.getService(service);
            BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null : gattService.getCharacteristic(characteristic);
            if (gattCharacteristic == null) {
                return false;
            }
            if (descriptor != null) {
                BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(descriptor);
                // A non-null descriptor always means a descriptor write, whatever the value. False
                // from the lookup, setValue or writeDescriptor counts as not started.
                return gattDescriptor != null && gattDescriptor.setValue(value) && gatt.writeDescriptor(gattDescriptor);
            }
            // A null value marks a read; any non-null value, even an empty array, is written.
            if (value == null) {
                return gatt.readCharacteristic(gattCharacteristic);
            }
            return gattCharacteristic.setValue(value) && gatt.writeCharacteristic(gattCharacteristic);
        }
    }

    private final BluetoothGattCallback bluetoothCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Forwarded without a null check, so setCallback must come before connect.
            callback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            callback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicRead(gatt, characteristic, status);
            // The caller's handler sees the result first. finish then posts the next request
            // instead of starting it inline, so it begins after this callback returns.
            finish(characteristic.getUuid());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicWrite(gatt, characteristic, status);
            finish(characteristic.getUuid());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications do not answer a queued request, so they leave the queue untouched.
            callback.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorRead(gatt, descriptor, status);
            // Descriptor completions release the queue by their characteristic's UUID, which is
            // the UUID a descriptor Request stores.
            finish(descriptor.getCharacteristic().getUuid());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            callback.onDescriptorWrite(gatt, descriptor, status);
            finish(descriptor.getCharacteristic().getUuid());
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            callback.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            callback.onReadRemoteRssi(gatt, rssi, status);
        }
    };
}
