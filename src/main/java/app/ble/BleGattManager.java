/*
 * Runs Android GATT reads and writes one at a time through a queue, and drives a beacon firmware
 * update over them. Operations wait in pendingOperations, then move to inFlightOperations while
 * busy is set, and executeOperation issues each one and arms a per-operation retry timer. Results
 * come back through the public completeCurrent or failCurrent, but busy stays set until
 * resumeQueue clears it. The update is chained through OperationCallback: each successful step
 * queues the next (5, then 7, then chunks as step 1 with read checks as step 2, the last chunk as
 * step 3, then the checksum as step 8). A five-minute timer bounds the whole update, and errors,
 * time-outs and completion go to the OtaListener given to startOta.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import beacon.key.DeviceKey;
import config.ServiceUuids;
import ota.Operation;
import ota.OtaListener;
import ota.OtaProtocol;
import util.Logger;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BleGattManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built manager
     * to other threads.
     */
    public static volatile BleGattManager instance=null;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    /**
     * Guarded by lock. It is true while a non-notify operation is in flight, and only resumeQueue
     * sets it back to false.
     */
    protected Boolean busy = false;
    /**
     * Operations wait here in FIFO order until processNextOperation polls them.
     */
    protected final Queue<QueuedOperation> pendingOperations = new ConcurrentLinkedQueue<QueuedOperation>();
    /**
     * The head is the operation whose result is awaited; completeCurrent, failCurrent and
     * RetryRunnable all act on that head.
     */
    protected final Queue<QueuedOperation> inFlightOperations = new ConcurrentLinkedQueue<QueuedOperation>();
    protected final Runnable processRunnable = new ProcessQueueRunnable();
    protected final Runnable retryRunnable = new RetryRunnable();
    /**
     * Per-operation retry delay in milliseconds. Zero or less makes restartTimeout skip arming the
     * timer.
     */
    protected int timeoutMs = 10000;
    /**
     * Kept apart from mainHandler, so cancelTimeout drops pending retries without touching delayed
     * operations or the OTA time-out, and resetOta clearing mainHandler leaves the retry timer
     * alone.
     */
    protected final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private BleGattManager() {
    }

    /**
     * Creates the single manager lazily; the second null check inside the class lock stops two
     * racing threads from each building one.
     */
    public static BleGattManager getInstance(){
        if (instance==null){
            synchronized (BleGattManager.class){
                if (instance==null){
                    instance=new BleGattManager();
                }
            }
        }
        return instance;
    }

    /**
     * Always returns true. The operation is only queued here, and it may start at once on the
     * calling thread if nothing is in flight.
     */
    public boolean queueOperation(Operation.Callback callback, Operation operation) {
        QueuedOperation queuedOperation = new QueuedOperation(callback, operation);
        addOperation(queuedOperation);
        return true;
    }

    private final OtaProtocol otaProtocol = new OtaProtocol();
    private final OperationCallback operationCallback = new OperationCallback();
    private final OtaTimeoutRunnable timeoutRunnable = new OtaTimeoutRunnable();
    /**
     * The OTA listener set by startOta. Read, write and descriptor failures are reported here, not
     * to the operation's own callback.
     */
    private OtaListener callback;
    /**
     * Set by startOta. The read and write helpers call it directly, so startOta must run before
     * any queued operation executes.
     */
    private BluetoothGatt gatt;
    /**
     * Gates every OperationCallback method; once resetOta clears it, late results are ignored.
     */
    private boolean otaActive = false;

    /**
     * Updates the firmware of the beacon connected through gatt with image, reporting to
     * listener: step 5, the start command, the chunks, then the checksum. The whole update must
     * end within the time-out.
     */
    public void startOta(BluetoothGatt gatt, byte[] image, OtaListener listener) {
        this.gatt = gatt;
        this.callback = listener;
        otaActive = true;
        otaProtocol.load(image);
        // Whole-update limit of 300000 ms, which is five minutes. resetOta removes it together
        // with every other mainHandler callback.
        mainHandler.postDelayed(timeoutRunnable, 300000);
        Operation op = Operation.obtain();
        // Every OTA operation addresses the service from getNotifyUuid and the characteristic from
        // getWriteUuid.
        op.service = getNotifyUuid();
        op.characteristic = getWriteUuid();
        op.type = Operation.Type.READ;
        // Step 5 opens the sequence; its success queues the start command (step 7) in
        // OperationCallback.onSuccess.
        op.step = 5;
        queueOperation(operationCallback, op);
    }

    private UUID getNotifyUuid() {
        return ServiceUuids.NOTIFY_UUID;
    }

    private UUID getWriteUuid() {
        return ServiceUuids.WRITE_UUID;
    }



    /**
     * Passing null removes every callback and message on timeoutHandler, which in this class means
     * the pending RetryRunnable.
     */
    public void cancelTimeout() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Called right before each GATT request, so the retry window counts from that request;
     * cancelling first keeps at most one retry posted.
     */
    private void restartTimeout() {
        if (timeoutMs <= 0) return;
        cancelTimeout();
        timeoutHandler.postDelayed(retryRunnable, timeoutMs);
    }

    /**
     * Clears busy under lock, then tries the next pending operation. If the pending queue is
     * empty, it just leaves busy cleared.
     */
    public void resumeQueue() {
        synchronized (lock) {
            if (busy) {
                busy = false;
            }
        }
        processNextOperation();
    }


    /**
     * Adds first and checks busy second, so an operation queued while another is in flight waits
     * for resumeQueue. processNextOperation runs while lock is held.
     */
    private void addOperation(QueuedOperation operation) {
        pendingOperations.add(operation);
        synchronized (lock) {
            if (!busy) {

                processNextOperation();
            }
        }
    }


    /**
     * Synchronized on the manager, so two threads cannot issue GATT requests at once.
     * ENABLE_NOTIFY, DISABLE_NOTIFY and any other type reach the default branch and send nothing.
     */
    private synchronized void executeOperation(QueuedOperation current) {
        Operation operation = current.operation;
        switch (operation.type) {
            case READ:
                restartTimeout();
                readCharacteristic(current, operation.service, operation.characteristic);
                break;
            case WRITE:
                restartTimeout();
                writeCharacteristic(current, operation.service, operation.characteristic, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, operation.value);
                break;
            case WRITE_NO_RESPONSE:
                restartTimeout();
                writeCharacteristic(current, operation.service, operation.characteristic, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, operation.value);
                break;
            case READ_DESCRIPTOR:
                restartTimeout();
                readDescriptor(current, operation.service, operation.characteristic, operation.descriptor);
                break;
            default:
                break;
        }
    }

    /**
     * Reports only a failed start of the read, because a started read delivers its value
     * asynchronously. On failure the operation stays in flight with the retry timer already armed.
     */
    private void readCharacteristic(QueuedOperation current, UUID service, UUID characteristic) {
        BluetoothGattService gattService = gatt.getService(service);
        boolean success = false;
        String reason = "";
        if (gattService != null) {
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
            // A missing characteristic and a rejected read share one reason string.
            if (gattCharacteristic != null && gatt.readCharacteristic(gattCharacteristic)) {
                success = true;
            } else {
                reason = "read characteristic error";
            }
        } else {
            reason = "service is not offered by the remote device";
        }

        if (!success) {
            callback.onError(new DeviceKey(63001L, reason));
        }
    }

    /**
     * Finds the characteristic by UUID and by the property bit that matches writeType, sets its
     * value and write type, and starts the write. As with the read, only a failed start is
     * reported.
     */
    private void writeCharacteristic(QueuedOperation current, UUID service, UUID characteristic, int writeType, byte[] data) {
        BluetoothGattService gattService = gatt.getService(service);
        boolean success = false;
        String reason = "";
        if (gattService != null) {
            BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(gattService, characteristic, writeType);
            if (gattCharacteristic != null) {
                // The value and write type must be set on the characteristic before
                // writeCharacteristic, which sends what the characteristic currently holds.
                gattCharacteristic.setValue(data);
                gattCharacteristic.setWriteType(writeType);
                success = gatt.writeCharacteristic(gattCharacteristic);
                if (!success) {
                    reason = "write characteristic error";
                }
            } else {
                reason = "no characteristic";
            }

        } else {
            reason = "service is not offered by the remote device";
        }

        if (!success) {
            callback.onError(new DeviceKey(63001L, reason));
        }
    }

    /**
     * The descriptor is looked up under its characteristic under the service. A missing service or
     * characteristic each has its own reason, while a null descriptor and a rejected read share
     * one.
     */
    private void readDescriptor(QueuedOperation current, UUID service, UUID characteristic, UUID descriptor) {
        BluetoothGattService gattService = gatt.getService(service);
        boolean success = false;
        String reason = "";
        if (gattService != null) {
            BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic);
            if (gattCharacteristic != null) {
                BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(descriptor);
                if (gattDescriptor != null && gatt.readDescriptor(gattDescriptor)) {
                    success = true;
                } else {
                    reason = "read descriptor error";
                }
            } else {
                reason = "read characteristic error";
            }
        } else {
            reason = "service is not offered by the remote device";
        }

        if (!success) {
            callback.onError(new DeviceKey(63001L, reason));
        }
    }

    /**
     * Returns the first characteristic of the service that has this UUID and also offers the
     * needed write property. WRITE_TYPE_NO_RESPONSE maps to PROPERTY_WRITE_NO_RESPONSE and any
     * other type to PROPERTY_WRITE, so a matching UUID that only supports the other kind of write
     * is skipped and the caller reports no characteristic.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, UUID characteristicUUID, int type) {
        int targetProperty;
        if (type == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            targetProperty = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        } else {
            targetProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
        }

        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & targetProperty) != 0) {
                if (characteristicUUID.equals(characteristic.getUuid())) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    /**
     * Posted for operations with delayMs above zero. When it fires, it executes whatever is at the
     * head of inFlightOperations at that moment rather than a captured operation.
     */
    private final class ProcessQueueRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (inFlightOperations) {
                QueuedOperation current = inFlightOperations.peek();
                executeOperation(current);
            }
        }
    }

    /**
     * Fires when an in-flight operation outlives timeoutMs; shouldRetry then decides between
     * issuing the same operation again and dropping it.
     */
    private final class RetryRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (inFlightOperations) {
                QueuedOperation current = inFlightOperations.peek();
                if (current != null) {
                    Operation operation = current.operation;
                    Operation.Callback callback = current.callback;
                    if (shouldRetry(current)) {
                        // shouldRetry clears the queued operation's fields before asking, so they
                        // are restored here from the locals before it executes again.
                        current.operation = operation;
                        current.callback = callback;
                        executeOperation(current);
                    } else {
                        // The callback has reported the outcome; dropping the operation frees the
                        // queue for what comes next.
                        inFlightOperations.poll();
                        resumeQueue();
                    }
                }
            }
        }
    }

    /**
     * Polls one pending operation; the isEmpty check and the poll share the queue's monitor, and
     * the null check covers a poll that still comes back empty.
     */
    private void processNextOperation() {
        QueuedOperation current;
        synchronized (pendingOperations) {
            if (pendingOperations.isEmpty()) {
                return;
            }
            current = pendingOperations.poll();
        }
        if (current == null) {
            return;
        }

        Operation.Type type = current.operation.type;
        // Notify toggles neither join inFlightOperations nor set busy, so they never hold up the
        // queue or wait for a result.
        if (type != Operation.Type.ENABLE_NOTIFY && type != Operation.Type.DISABLE_NOTIFY) {
            inFlightOperations.add(current);

            synchronized (lock) {
                if (!busy) {
                    busy = true;
                }
            }
        }

        // Delayed operations go through processRunnable on the main looper; all others execute on
        // the calling thread straight away.
        if (current.operation.delayMs > 0) {
            mainHandler.postDelayed(processRunnable, current.operation.delayMs);
        } else {
            executeOperation(current);
        }
    }

    /**
     * The fields are cleared before the callback runs, so the QueuedOperation holds nothing once
     * handed off. A null current or a null callback does nothing.
     */
    public void failOperation(QueuedOperation current, String message) {
        if (current != null) {
            Operation operation = current.operation;
            Operation.Callback callback = current.callback;
            current.clear();
            if (callback != null) {
                callback.onFailure(operation, message);
            }
        }
    }

    private void notifySuccess(QueuedOperation current, Object result) {
        if (current != null) {
            Operation operation = current.operation;
            Operation.Callback callback = current.callback;
            current.clear();
            if (callback != null) {
                callback.onSuccess(operation, result);
            }
        }
    }

    /**
     * Like failOperation, clears the queued operation before asking. It answers false when there
     * is no operation or no callback.
     */
    public boolean shouldRetry(QueuedOperation current) {
        if (current != null) {
            Operation operation = current.operation;
            Operation.Callback callback = current.callback;
            current.clear();
            if (callback != null) {
                return callback.shouldRetry(operation);
            }
        }
        return false;
    }

    /**
     * Removes the in-flight head and reports the failure to its callback; an empty queue yields
     * null and nothing happens. busy is left set.
     */
    public void failCurrent(String message) {
        QueuedOperation operation = inFlightOperations.poll();
        failOperation(operation, message);
    }

    /**
     * Removes the in-flight head and passes result to its callback, whose onSuccess may queue the
     * next OTA step. busy is left set, so that step waits for resumeQueue.
     */
    public void completeCurrent(Object result) {
        QueuedOperation operation = inFlightOperations.poll();
        notifySuccess(operation, result);
    }

    /**
     * Pairs one operation with the callback that receives its outcome; clear drops both
     * references.
     */
    private final class QueuedOperation {
        public Operation operation;
        public Operation.Callback callback;

        public QueuedOperation(Operation.Callback callback, Operation operation) {
            this.callback = callback;
            this.operation = operation;
        }

        public void clear() {
            operation = null;
            callback = null;
        }
    }


    /**
     * Builds the step 8 packet from the packet count. Example: 300 packets is 0x012C, which gives
     * bytes 2C 01, and its 16-bit complement 0xFED3 gives D3 FE. Counts above 65535 lose their
     * high bits.
     */
    private void sendChecksum() {
        Operation op = Operation.obtain();
        op.service = getNotifyUuid();
        op.characteristic = getWriteUuid();
        op.type = Operation.Type.WRITE_NO_RESPONSE;
        op.step = 8;
        int totalPackets = otaProtocol.getPacketCount();
        // packet count and its complement, followed by the CRC
        byte[] csPacket = new byte[8];
        csPacket[0] = 0x02;
        csPacket[1] = (byte) 0xff;
        csPacket[2] = (byte) (totalPackets & 0xff);
        csPacket[3] = (byte) ((totalPackets >> 8) & 0xff);
        int complement = (~totalPackets) & 0xFFFF;
        csPacket[4] = (byte) (complement & 0xff);
        csPacket[5] = (byte) ((complement >> 8) & 0xff);
        // computeCrc receives all eight bytes while the last two are still zero.
        int crc = otaProtocol.computeCrc(csPacket);
        otaProtocol.appendCrc(csPacket, crc);
        op.value = csPacket;
        queueOperation(operationCallback, op);
    }

    /**
     * Two-byte start command sent as step 7; its success sends the first chunk.
     */
    private void sendStartCommand() {
        Operation op = Operation.obtain();
        op.service = getNotifyUuid();
        op.characteristic = getWriteUuid();
        op.type = Operation.Type.WRITE_NO_RESPONSE;
        op.step = 7;
        op.value = new byte[]{0x01, (byte) 0xff};
        queueOperation(operationCallback, op);
    }

    /**
     * Queues a step 2 READ after every 256 bytes, counted as blocks times 16. For example, 16
     * blocks give 256 bytes and a read, while 17 give 272 and none. Returns whether the read was
     * queued, so the caller can send the next chunk instead.
     */
    private boolean sendReadRequest() {
        boolean sent = false;
        int bytesSent = otaProtocol.getBlockCount() * 16;
        Logger.log("升级", "发送read指令 " + bytesSent);
        if (bytesSent > 0 && bytesSent % 256 == 0) {
            Operation op = Operation.obtain();
            op.service = getNotifyUuid();
            op.characteristic = getWriteUuid();
            op.type = Operation.Type.READ;
            op.step = 2;
            queueOperation(operationCallback, op);
            sent = true;
        }
        return sent;
    }

    /**
     * Queues the next chunk as step 1, or as step 3 if it is the last, and returns true only in
     * that case. With no chunk left, nothing is queued and it returns false.
     */
    private boolean sendNextChunk(int delayMs) {
        boolean lastPacket = false;
        if (otaProtocol.hasNextChunk()) {
            Operation op = Operation.obtain();
            op.service = getNotifyUuid();
            op.characteristic = getWriteUuid();
            op.type = Operation.Type.WRITE_NO_RESPONSE;
            byte[] data = otaProtocol.nextChunk();
            op.value = data;
            if (otaProtocol.isLastChunk()) {
                op.step = 3;
                lastPacket = true;
            } else {
                op.step = 1;
            }
            // Only chunks with a delay go through processRunnable; every call site in this class
            // passes 0.
            op.delayMs = delayMs;
            queueOperation(operationCallback, op);
            reportProgress();
        }
        return lastPacket;
    }

    /**
     * Sends progress to the listener only while otaProtocol reports a transfer in progress.
     */
    private void reportProgress() {
        if (otaProtocol.isTransferring()) {
            int progress = getProgress();
            callback.onProgress(progress);
        }
    }

    /**
     * Ends the update: later callbacks are ignored, the overall time-out and any delayed operation
     * on mainHandler are removed, and the protocol state is reset. The retry timer on
     * timeoutHandler is not touched.
     */
    private void resetOta() {
        otaActive = false;
        mainHandler.removeCallbacksAndMessages(null);
        otaProtocol.reset();
    }

    public int getProgress() {
        return otaProtocol.getProgressValue();
    }

    /**
     * Runs if the update has not finished within the five minutes set in startOta.
     */
    private class OtaTimeoutRunnable implements Runnable {

        @Override
        public void run() {
            resetOta();
            DeviceKey error = new DeviceKey(63003L, "ota time out");
            callback.onError(error);
        }
    }

    /**
     * Chains the OTA steps: 5 leads to 7, 7 to the first chunk, 1 to a read check or the next
     * chunk, 2 to the next chunk, 3 to the checksum, and 8 to completion.
     */
    private final class OperationCallback implements Operation.Callback {

        @Override
        public void onSuccess(Operation operation, Object result) {
            if (!otaActive) {
                return;
            }

            if (operation.step.equals(4)) {
                // step 4 needs no follow-up
            } else if (operation.step.equals(5)) {
                sendStartCommand();
            } else if (operation.step.equals(7)) {
                sendNextChunk(0);
            } else if (operation.step.equals(8)) {
                resetOta();
                reportProgress();
                callback.onComplete();
            } else if (operation.step.equals(1)) {
                // On each 256-byte boundary, sendReadRequest queues the read check in place of a
                // chunk.
                if (!sendReadRequest()) {
                    sendNextChunk(0);
                }
            } else if (operation.step.equals(2)) {
                sendNextChunk(0);
            } else if (operation.step.equals(3)) {
                sendChecksum();
            }
        }

        /**
         * A failure of the checksum write at step 8 still ends in onComplete; a failure at any
         * other step ends the update with error 63001.
         */
        @Override
        public void onFailure(Operation operation, String message) {
            if (!otaActive) {
                return;
            }
            if (operation.step.equals(8)) {
                resetOta();
                reportProgress();
                callback.onComplete();
            } else {
                resetOta();
                DeviceKey error = new DeviceKey(63001L, "mac null");
                callback.onError(error);
            }
        }

        /**
         * Never asks for a retry. A timed-out operation ends the update, as completion at step 8
         * and as a time-out error otherwise, and RetryRunnable then drops it.
         */
        @Override
        public boolean shouldRetry(Operation operation) {
            if (!otaActive) {
                return false;
            }
            if (operation.step.equals(8)) {
                resetOta();
                reportProgress();
                callback.onComplete();
            } else {
                resetOta();
                DeviceKey error = new DeviceKey(63003L, "ota time out");
                callback.onError(error);
            }
            return false;
        }
    }
}
