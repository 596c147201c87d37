/*
 * Turns the 16-byte reply frames from a BLE sensor into callbacks and events. Code that sends a
 * command first registers where its answer should go. startSession routes history records to a
 * DeviceSession listener, awaitEvent routes query replies to a DataListener, and addCallback
 * queues ResultCallbacks. The onData method of dataCallback then matches each reply by its command
 * byte and resolves the matching target. Five-second Handler timeouts on the main looper fail a
 * callback or listener whose reply never comes, and a reply cancels the matching timeout.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import app.sensor.Frame;

import beacon.key.DeviceKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import util.ByteUtils;
import util.Logger;

import model.ConnectionState;
import model.FrameType;
import model.KeyType;

import callback.CommandTransport;
import callback.DataCallback;
import callback.DataListener;
import callback.ResultCallback;
import callback.ScanListener;
import callback.StatusCallback;

import event.AccThresholdEvent;
import event.AccelerometerEvent;
import event.DataEvent;
import event.OdrEvent;
import event.OdrEventAlt;
import event.PressureEvent;
import event.ResultEvent;
import event.SixAxisEvent;
import event.TemperatureEvent;
import event.TemperatureOnlyEvent;
import event.ThresholdEvent;
import event.TimeSlotEvent;

/**
 * Owns the pending-reply bookkeeping for one GATT connection: callback queues, waiting flags,
 * timeout Runnables and the listeners that the reply decoder writes into.
 */
public class BleSensorClient {
    public int mode;
    public Map<String, String> properties;
    public List<Frame> items;
    public List<Integer> codes;
    public Map<String,Frame> itemMap;
    public LinkedList<DataEvent> eventQueue;
    private BluetoothGatt gatt;
    /**
     * Outgoing frame scratch space sized to match the 16-byte frames that onData accepts;
     * copyToBuffer writes from index 0 and setExtendedBuffer writes indexes 8 to 15.
     */
    private byte[] buffer = new byte[16];
    protected boolean busy;
    private ConnectionState connectionState;
    public SensorInfo sensorInfo;
    /**
     * Carries the listener for streamed history records and threshold replies; it is created once
     * in the constructor and is only switched on and off afterwards.
     */
    private final DeviceSession sensorDispatcher;
    public boolean notifyEnabled;
    /**
     * FIFO of ResultCallbacks for ordinary commands. Replies are matched to entries by order
     * alone: each result reply, and each timeout, takes the head, whatever command that entry was
     * queued for.
     */
    private LinkedList<ResultCallback> pendingCallbacks = new LinkedList<>();
    /**
     * Set with waitingResult or waitingAck; takePendingCallback cancels timeoutTask only while one
     * of these flags is set, and timeoutTask clears all three.
     */
    private boolean waitingAck;
    private boolean waitingResult;
    private boolean waitingReply;
    private StatusCallback statusCallback;
    /**
     * Separate FIFO for the alarm-time commands, drained by the 0x3B, 0x3D and 0x3F replies and by
     * alarmTimeoutTask rather than by the ordinary result replies.
     */
    private LinkedList<ResultCallback> alarmCallbacks = new LinkedList<>();
    /**
     * Every timeout Runnable is posted here, so timeouts run on the main thread, and
     * removeCallbacks drops every pending post of a given Runnable at once.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScanListener session;
    /**
     * Supplies the per-key callbacks that the 0x29 reply resolves; it is built around the same
     * transport as sensorDispatcher.
     */
    private HandlerRegistry handlerRegistry;
    /**
     * One CommandTransport instance, created before the constructor body runs, is handed to both
     * the DeviceSession and the HandlerRegistry.
     */
    CommandTransport transport = new CommandTransport() {
    };
    /**
     * Returned by getDataCallback so the connection layer can feed it raw reply frames; every
     * branch below reads fields of the enclosing client.
     */
    private DataCallback dataCallback = new DataCallback() {
        @Override
        public void onConnectionChanged(boolean connected) {
        }

        // Decodes a reply frame: byte 2 selects the command, byte 1 the frame kind
        @Override
        public void onData(byte[] bytes) {
            // Any frame shorter than 16 bytes is dropped silently, so every fixed index used below
            // up to 15 stays in range.
            if (bytes.length < 16) return;
            Logger.log("onReceiveData ", "bytes " + Arrays.toString(bytes));
            // The test order matters: the first two branches also check byte 0 or byte 1, and only
            // then does dispatch fall back to byte 2 alone.
            if (bytes[0] == (byte) 0x01 && bytes[1] == (byte) 0x02 && bytes[2] == (byte) 0x01) {
                // nothing to do for this reply
            } else if ((bytes[0] == (byte) 0x01 && bytes[1] == (byte) 0x02 && bytes[2] == (byte) 0x15)) {
                // A callback must already be queued through addCallback(callback, false), because
                // removeFirst on an empty LinkedList throws NoSuchElementException. A status byte
                // other than 0x00 or 0x01 removes the callback and cancels its timer without ever
                // invoking it.
                ResultCallback sensorCallback = pendingCallbacks.removeFirst();
                mainHandler.removeCallbacks(timeoutTask);
                if (bytes[3] == (byte) 0x00) {
                    if (sensorCallback != null) sensorCallback.onResult(true, null);
                } else if (bytes[3] == (byte) 0x01) {
                    if (sensorCallback != null) sensorCallback.onResult(false, new DeviceKey(62009, "Failed"));
                }
            } else if (bytes[1] == (byte) 0x02 && bytes[2] == (byte) 0x14) {
                // Unlike 0x15, any nonzero status byte reports failure with 62009 "Failed", and
                // the callback is called without a null check.
                ResultCallback sensorCallback = pendingCallbacks.removeFirst();
                mainHandler.removeCallbacks(timeoutTask);
                if (bytes[3] == (byte) 0x00) {
                    sensorCallback.onResult(true, null);
                } else {
                    sensorCallback.onResult(false, new DeviceKey(62009, "Failed"));
                }
            } else if (bytes[2] == (byte) 0x0C) {
                // For this command and the four record commands after it, byte 1 value 0x02 is the
                // end frame. It gives the session listener null and disables the session, and the
                // other byte 1 value carries one record.
                switch (bytes[1]) {
                    case (byte) 0x02:
                        sensorDispatcher.getListener().onEvent(null);
                        sensorDispatcher.setEnabled(false);
                        break;
                    case (byte) 0x09:
                        // Bytes 3 to 6 hold the record time, decoded by ByteUtils.toInt.
                        int timestamp = ByteUtils.toInt(Arrays.copyOfRange(bytes, 3, 7));
                        // Each reading is 8.8 fixed point: a signed whole byte plus an unsigned
                        // fraction byte divided by 256. For example, 0x19 0x80 gives 25 + 128/256
                        // = 25.5, and 0xFE 0x40 gives -2 + 0.25 = -1.75.
                        float temperature = bytes[7] + (float)(bytes[8] & 0xFF) / 256;
                        float humidity = bytes[9] + (float)(bytes[10] & 0xFF) / 256;
                        // Formatting with %.2f and parsing the text back rounds each value to two
                        // decimals, so a fraction byte of 0x01 (0.0039) becomes 0.00. Locale.ROOT
                        // keeps the decimal point a dot, so Float.parseFloat can read it.
                        String temperatureValue = String.format(Locale.ROOT, "%.2f", temperature);
                        String humidityValue = String.format(Locale.ROOT, "%.2f", humidity);
                        // An all-zero record is skipped without an event.
                        if (timestamp == 0 && temperature == 0 && humidity == 0) return;
                        // A reading whose bytes are exactly 0x80 0x00, which decodes to -128.0,
                        // also drops the whole record.
                        if (bytes[7] == (byte)0x80 && bytes[8] == (byte)0x00) return;
                        if (bytes[9] == (byte)0x80 && bytes[10] == (byte)0x00) return;
                        boolean isHumiDeg = false;
                        boolean isTemp = false;
                        // The first matching frame type in sensorInfo decides the event class, so
                        // sensorInfo must be set before such a record arrives.
                        for (FrameType type : sensorInfo.getFrameTypes()) {
                            if (type == FrameType.FrameHTSensor) {
                                isHumiDeg = true;
                                break;
                            } else if (type == FrameType.FrameTempSensor) {
                                isTemp = true;
                                break;
                            }
                        }
                        ResultEvent event;
                        if (isHumiDeg) {
                            event = new TemperatureEvent();
                            ((TemperatureEvent) event).setTime(timestamp);
                            ((TemperatureEvent) event).setTemperature(Float.parseFloat(temperatureValue));
                            ((TemperatureEvent) event).setHumidity(Float.parseFloat(humidityValue));
                        } else if (isTemp) {
                            event = new TemperatureOnlyEvent();
                            ((TemperatureOnlyEvent) event).setTime(timestamp);
                            ((TemperatureOnlyEvent) event).setTemperature(Float.parseFloat(temperatureValue));
                        } else {
                            // When the sensor lists neither frame type, the record is dropped and
                            // the listener receives nothing.
                            break;
                        }
                        sensorDispatcher.getListener().onEvent(event);
                        break;
                }
            } else if (bytes[2] == (byte) 0x33) {
                switch (bytes[1]) {
                    case (byte) 0x02:
                        sensorDispatcher.getListener().onEvent(null);
                        sensorDispatcher.setEnabled(false);
                        break;
                    case (byte) 0x07:
                        int timestamp = ByteUtils.toInt(Arrays.copyOfRange(bytes, 3, 7));
                        float temperature = bytes[7] + (float)(bytes[8] & 0xFF) / 256;
                        String temperatureValue = String.format(Locale.ROOT, "%.2f", temperature);
                        TemperatureOnlyEvent event = new TemperatureOnlyEvent();
                        event.setTime(timestamp);
                        event.setTemperature(Float.parseFloat(temperatureValue));
                        sensorDispatcher.getListener().onEvent(event);
                        break;
                }
            } else if (bytes[2] == (byte) 0x2A) {
                Logger.log("onReceiveData ", "SIX_AXIS " + Arrays.toString(bytes));
                // The switch compares byte 1 against int literals; this works because values such
                // as 0x0C fit in a signed byte.
                switch (bytes[1]) {
                    case 0x02:
                        sensorDispatcher.getListener().onEvent(null);
                        sensorDispatcher.setEnabled(false);
                        break;
                    case 0x0C:
                        SixAxisEvent sixAxisEvent = new SixAxisEvent();
                        // In this frame the time starts one byte later, at bytes 4 to 7, because
                        // byte 3 selects the reading type. Any other selector value still yields
                        // an event carrying only the time.
                        int timestamp = ByteUtils.toInt(Arrays.copyOfRange(bytes, 4, 8));
                        if (bytes[3] == (byte)0xAC) {// 加速度
                            // The 8.8 decode is the same as for temperature, and the axes sit at
                            // bytes 8-9, 10-11 and 12-13.
                            double x = bytes[8] + (double)(bytes[9] & 0xFF) / 256;
                            double y = bytes[10] + (double)(bytes[11] & 0xFF) / 256;
                            double z = bytes[12] + (double)(bytes[13] & 0xFF) / 256;
                            // The int cast truncates toward zero, so only exactly -128.0 on all
                            // three axes matches; -128 + 1/256 casts to -127. A match is replaced
                            // with Double.MIN_VALUE, the smallest positive double.
                            if ((int)x == -128 && (int)y == -128 && (int)z == -128) {
                                x = Double.MIN_VALUE;
                                y = Double.MIN_VALUE;
                                z = Double.MIN_VALUE;
                            }
                            sixAxisEvent.setX(x);
                            sixAxisEvent.setY(y);
                            sixAxisEvent.setZ(z);
                        } else if (bytes[3] == (byte)0xDE) {// 角度
                            double x = bytes[8] + (double)(bytes[9] & 0xFF) / 256;
                            double y = bytes[10] + (double)(bytes[11] & 0xFF) / 256;
                            double z = bytes[12] + (double)(bytes[13] & 0xFF) / 256;
                            if ((int)x == -128 && (int)y == -128 && (int)z == -128) {
                                x = Double.MIN_VALUE;
                                y = Double.MIN_VALUE;
                                z = Double.MIN_VALUE;
                            }
                            // Dividing by 57.3, roughly 180/π, converts degrees to radians; for
                            // example, 90 becomes about 1.571.
                            sixAxisEvent.setRoll(x / 57.3);
                            sixAxisEvent.setPitch(y / 57.3);
                            sixAxisEvent.setYaw(z / 57.3);
                        }
                        sixAxisEvent.setTime(timestamp);
                        sensorDispatcher.getListener().onEvent(sixAxisEvent);
                        break;
                }
            } else if (bytes[2] == (byte) 0x2D) {
                switch (bytes[1]) {
                    case 0x02:
                        sensorDispatcher.getListener().onEvent(null);
                        sensorDispatcher.setEnabled(false);
                        break;
                    case 0x0B:
                        int timestamp = ByteUtils.toInt(Arrays.copyOfRange(bytes, 3, 7));
                        AccelerometerEvent accelerometerEvent = new AccelerometerEvent();
                        // The plain accelerometer record has its time at bytes 3 to 6 and its axes
                        // at bytes 7 to 12.
                        double x = bytes[7] + (double)(bytes[8] & 0xFF) / 256;
                        double y = bytes[9] + (double)(bytes[10] & 0xFF) / 256;
                        double z = bytes[11] + (double)(bytes[12] & 0xFF) / 256;
                        if ((int)x == -128 && (int)y == -128 && (int)z == -128) {
                            x = Double.MIN_VALUE;
                            y = Double.MIN_VALUE;
                            z = Double.MIN_VALUE;
                        }
                        accelerometerEvent.setTime(timestamp);
                        // Each axis is scaled by 10, so a raw 1.5 is reported as 15.0; the
                        // MIN_VALUE marker stays a tiny positive number after scaling.
                        accelerometerEvent.setX(x * 10);
                        accelerometerEvent.setY(y * 10);
                        accelerometerEvent.setZ(z * 10);
                        sensorDispatcher.getListener().onEvent(accelerometerEvent);
                        break;
                }
            } else if (bytes[2] == (byte) 0x30) {
                switch (bytes[1]) {
                    case 0x02:
                        sensorDispatcher.getListener().onEvent(null);
                        sensorDispatcher.setEnabled(false);
                        break;
                    case 0x09:
                        PressureEvent pressureEvent = new PressureEvent();
                        int timestamp = ByteUtils.toInt(Arrays.copyOfRange(bytes, 3, 7));
                        // Bytes 7 and 8 are turned into hex text and parsed in base 16, so the
                        // whole part is an unsigned 16-bit value; 0x03 0xF2 rendered as "03F2"
                        // gives 1010.
                        String integerPart = ByteUtils.toHex(Arrays.copyOfRange(bytes, 7, 9));
                        // Bytes 9 and 10 form a 16-bit fraction over 65536; for example, 0x80 0x00
                        // adds 32768 / 65536 = 0.5, so the pressure becomes 1010.5.
                        double fractionalPart = Integer.parseInt(ByteUtils.toHex(Arrays.copyOfRange(bytes, 9, 11)), 16) / 65536.0;
                        pressureEvent.setPressure(Integer.parseInt(integerPart, 16) + fractionalPart);
                        pressureEvent.setTime(timestamp);
                        sensorDispatcher.getListener().onEvent(pressureEvent);
                        break;
                }
            } else if (bytes[2] == (byte) 0x19) {
                byte h = bytes[3];
                // Shift binds tighter than the bitwise operators, so this is the big-endian
                // unsigned value of bytes 3 and 4; 0x01 0x2C gives 300. The value is only logged.
                int result = (h & 0xFF) << 8 | bytes[4] & 0xFF;
                Logger.log("count", ByteUtils.toHex(bytes));
                Logger.log("count", result + "");
            } else if (bytes[2] == (byte) 0x2B) {
                byte h = bytes[3];
                int result = (h & 0xFF) << 8 | bytes[4] & 0xFF;
                Logger.log("count", ByteUtils.toHex(bytes));
                Logger.log("count", result + "");
            } else if (bytes[2] == (byte) 0x2E) {
                byte h = bytes[3];
                int result = (h & 0xFF) << 8 | bytes[4] & 0xFF;
                Logger.log("count", ByteUtils.toHex(bytes));
                Logger.log("count", result + "");
            } else if (bytes[2] == (byte) 0x31) {
                byte h = bytes[3];
                int result = (h & 0xFF) << 8 | bytes[4] & 0xFF;
                Logger.log("count", ByteUtils.toHex(bytes));
                Logger.log("count", result + "");
            } else if (bytes[2] == (byte) 0x1B) {
                // On success the GATT connection is closed before the callback runs, so the
                // callback sees a connection that is already closed.
                ResultCallback sensorCallback = pendingCallbacks.removeFirst();
                mainHandler.removeCallbacks(timeoutTask);
                switch (bytes[3]) {
                    case (byte) 0x00:
                        Logger.print("关机成功");
                        ByteUtils.closeGatt(gatt);
                        sensorCallback.onResult(true, null);
                        break;
                    case (byte) 0x01:
                        Logger.print("关机失败");
                        sensorCallback.onResult(false, new DeviceKey(62009, "Failed"));
                        break;
                }
            } else if (bytes[2] == (byte) 0x17) {
                // statusCallback must be set with setStatusCallback before this reply, because it
                // is called without a null check.
                if (bytes[3] == 0x00) {
                    statusCallback.onStatus(true, null);
                } else {
                    statusCallback.onStatus(false, new DeviceKey(62009, "Failed"));
                }
            } else if (bytes[2] == (byte) 0x29) {
                // Only byte 1 value 0x03 is handled. Byte 3 picks the key's registered handler and
                // byte 4 gives success (0x00) or failure (0x01), both with a null DeviceKey. No
                // timeout is cancelled here.
                if (bytes[1] == 0x03) {
                    if (bytes[3] == 0x00) {
                        ResultCallback sensorCallback = handlerRegistry.getNamedHandlers().get(KeyType.HWIDAndVendorKey);
                        if (bytes[4] == 0x00) {
                            sensorCallback.onResult(true, null);
                        } else if (bytes[4] == 0x01) {
                            sensorCallback.onResult(false, null);
                        }
                    } else if (bytes[3] == 0x02) {
                        ResultCallback sensorCallback = handlerRegistry.getNamedHandlers().get(KeyType.LotKey);
                        if (bytes[4] == 0x00) {
                            sensorCallback.onResult(true, null);
                        } else if (bytes[4] == 0x01) {
                            sensorCallback.onResult(false, null);
                        }
                    }
                }
            } else if (bytes[2] == (byte) 0x37) {
                // The ODR value is the raw signed byte 3. The reply cancels eventTimeoutTask but
                // not accTimeoutTask.
                OdrEvent odrEvent = new OdrEvent();
                odrEvent.setOdr(bytes[3]);
                odrEvent.setSuccess(true);
                dataListener.onEvent(odrEvent);
                mainHandler.removeCallbacks(eventTimeoutTask);
            } else if (bytes[2] == (byte) 0x39) {
                OdrEventAlt odrEvent = new OdrEventAlt();
                odrEvent.setOdr(bytes[3]);
                odrEvent.setSuccess(true);
                dataListener.onEvent(odrEvent);
                mainHandler.removeCallbacks(eventTimeoutTask);
            } else if (bytes[2] == (byte) 0x22) {
                // Bytes 4 and 5 hold the unsigned threshold and byte 3 equal to 0x01 marks it as
                // enabled. The session is disabled after this one reply.
                int threshold = ByteUtils.toUnsignedShort(Arrays.copyOfRange(bytes, 4, 6));
                boolean isOpenState = bytes[3] == 0x01;
                ThresholdEvent thresholdEvent = new ThresholdEvent();
                thresholdEvent.setThreshold(threshold);
                thresholdEvent.setEnabled(isOpenState);
                sensorDispatcher.getListener().onEvent(thresholdEvent);
                sensorDispatcher.setEnabled(false);
            } else if (bytes[2] == (byte) 0x21) {
                ResultEvent event = new ResultEvent();
                event.setSuccess(true);
                sensorDispatcher.getListener().onEvent(event);
                sensorDispatcher.setEnabled(false);
            }else if (bytes[2] == (byte) 0x3c) {
                TimeSlotEvent timeSlotEvent = new TimeSlotEvent();
                timeSlotEvent.setSuccess(true);
                byte type = bytes[3];
                int start = ByteUtils.toInt(Arrays.copyOfRange(bytes, 4, 8));
                int last = ByteUtils.toInt(Arrays.copyOfRange(bytes, 8, 12));
                // Times arrive as seconds of the day and are split into hour and minute, with
                // seconds dropped; 30600 gives 8 and 30, which is 8:30.
                int startHour = start / 3600;
                int startTime = start % 3600 / 60;
                int endHour = last / 3600;
                int endTime = last % 3600 / 60;
                timeSlotEvent.setStart(startHour, startTime);
                timeSlotEvent.setEnd(endHour, endTime);
                timeSlotEvent.setIndex(type);
                timeSlotEvent.setType(1);
                Logger.log("debug", "查询的时间1 " + Arrays.toString(bytes));
                if (dataListener == null) return;
                dataListener.onEvent(timeSlotEvent);
            } else if (bytes[2] == (byte) 0x3e) {
                TimeSlotEvent timeSlotEvent = new TimeSlotEvent();
                timeSlotEvent.setSuccess(true);
                byte type = bytes[3];
                int start = ByteUtils.toInt(Arrays.copyOfRange(bytes, 4, 8));
                int last = ByteUtils.toInt(Arrays.copyOfRange(bytes, 8, 12));
                int startHour = start / 3600;
                int startTime = start % 3600 / 60;
                int endHour = last / 3600;
                int endTime = last % 3600 / 60;
                timeSlotEvent.setStart(startHour, startTime);
                timeSlotEvent.setEnd(endHour, endTime);
                timeSlotEvent.setIndex(type);
                timeSlotEvent.setType(2);
                Logger.log("debug", "查询的时间2 " + Arrays.toString(bytes));
                if (dataListener == null) return;
                dataListener.onEvent(timeSlotEvent);
            } else if (bytes[2] == (byte) 0x40) {
                // Among the three time-slot replies (types 1, 2 and 3), only this one cancels
                // eventTimeoutTask.
                mainHandler.removeCallbacks(eventTimeoutTask);
                TimeSlotEvent timeSlotEvent = new TimeSlotEvent();
                timeSlotEvent.setSuccess(true);
                byte type = bytes[3];
                int start = ByteUtils.toInt(Arrays.copyOfRange(bytes, 4, 8));
                int last = ByteUtils.toInt(Arrays.copyOfRange(bytes, 8, 12));
                int startHour = start / 3600;
                int startTime = start % 3600 / 60;
                int endHour = last / 3600;
                int endTime = last % 3600 / 60;
                timeSlotEvent.setStart(startHour, startTime);
                timeSlotEvent.setEnd(endHour, endTime);
                timeSlotEvent.setIndex(type);
                timeSlotEvent.setType(3);
                Logger.log("debug", "查询的时间3 " + Arrays.toString(bytes));
                if (dataListener == null) return;
                dataListener.onEvent(timeSlotEvent);
            } else if (bytes[2] == (byte) 0x38) {
                ResultCallback sensorCallback = pendingCallbacks.removeFirst();
                mainHandler.removeCallbacks(timeoutTask);
                switch (bytes[3]) {
                    case (byte) 0x00:
                        ByteUtils.closeGatt(gatt);
                        sensorCallback.onResult(true, null);
                        break;
                    case (byte) 0x01:
                        sensorCallback.onResult(false, new DeviceKey(62009, "Failed"));
                        break;
                }
            } else if (bytes[2] == (byte) 0x36) {
                ResultCallback sensorCallback = pendingCallbacks.removeFirst();
                mainHandler.removeCallbacks(timeoutTask);
                switch (bytes[3]) {
                    case (byte) 0x00:
                        ByteUtils.closeGatt(gatt);
                        sensorCallback.onResult(true, null);
                        break;
                    case (byte) 0x01:
                        sensorCallback.onResult(false, new DeviceKey(62009, "Failed"));
                        break;
                }
            } else if (bytes[2] == (byte) 0x3a) {
                // A late reply that finds no queued callback is ignored here, instead of reaching
                // removeFirst on an empty queue.
                if (pendingCallbacks.size() == 0) return;
                ResultCallback sensorCallback = pendingCallbacks.removeFirst();
                mainHandler.removeCallbacks(timeoutTask);
                Logger.log("debug", "SET_SENSOR_TIME " + Arrays.toString(bytes));
                switch (bytes[3]) {
                    case (byte) 0x00:
                        ByteUtils.closeGatt(gatt);
                        sensorCallback.onResult(true, null);
                        break;
                    case (byte) 0x01:
                        sensorCallback.onResult(false, new DeviceKey(62009, "Failed"));
                        break;
                }
            } else if (bytes[2] == (byte) 0x3B) {
                // The first two alarm replies only remove an entry from alarmCallbacks, without
                // invoking it or cancelling alarmTimeoutTask; only the 0x3F reply reports a
                // result.
                alarmCallbacks.removeFirst();
                Logger.log("debug", "SET_ALARM_TIME 1 " + Arrays.toString(bytes));
                switch (bytes[3]) {
                    case (byte) 0x00:
                        ByteUtils.closeGatt(gatt);
                        break;
                }
            } else if (bytes[2] == (byte) 0x3D) {
                alarmCallbacks.removeFirst();
                Logger.log("debug", "SET_ALARM_TIME 2 " + Arrays.toString(bytes));
                switch (bytes[3]) {
                    case (byte) 0x00:
                        ByteUtils.closeGatt(gatt);
                        break;
                }
            } else if (bytes[2] == (byte) 0x3F) {
                // removeCallbacks drops every pending alarmTimeoutTask post, including those from
                // earlier alarm addCallback calls.
                ResultCallback sensorCallback = alarmCallbacks.removeFirst();
                mainHandler.removeCallbacks(alarmTimeoutTask);
                Logger.log("debug", "SET_ALARM_TIME 3 " + Arrays.toString(bytes));
                switch (bytes[3]) {
                    case (byte) 0x00:
                        ByteUtils.closeGatt(gatt);
                        sensorCallback.onResult(true, null);
                        break;
                    case (byte) 0x01:
                        sensorCallback.onResult(false, new DeviceKey(62009, "Failed"));
                        break;
                }
            } else if (bytes[2] == (byte) 0x41) {
                ResultCallback sensorCallback = pendingCallbacks.removeFirst();
                mainHandler.removeCallbacks(timeoutTask);
                switch (bytes[3]) {
                    case (byte) 0x00:
                        ByteUtils.closeGatt(gatt);
                        sensorCallback.onResult(true, null);
                        break;
                    case (byte) 0x01:
                        sensorCallback.onResult(false, new DeviceKey(62009, "Failed"));
                        break;
                }
            } else if (bytes[2] == (byte) 0x43) {
                ResultCallback sensorCallback = pendingCallbacks.removeFirst();
                mainHandler.removeCallbacks(timeoutTask);
                // A null entry is possible because LinkedList stores whatever addCallback
                // received; the timer has already been cancelled at this point.
                if (sensorCallback == null) return;
                if (bytes[3] == (byte) 0x00) {
                    sensorCallback.onResult(true, null);
                } else {
                    sensorCallback.onResult(false, new DeviceKey(62009, "Failed"));
                }
            } else if (bytes[2] == (byte) 0x44) {
                // The reply to the acceleration threshold query has its ODR at byte 3, its
                // unsigned threshold at bytes 4-5 and its duration at bytes 6-9. It cancels
                // accTimeoutTask before the null check, so a missing listener still stops the
                // failed event.
                mainHandler.removeCallbacks(accTimeoutTask);
                int threshold = ByteUtils.toUnsignedShort(Arrays.copyOfRange(bytes, 4, 6));
                int time = ByteUtils.toInt(Arrays.copyOfRange(bytes, 6, 10));
                Logger.log("debug", "查询Acc的值 1 odr " + Arrays.toString(bytes) + " 阈值 " + threshold + " duration " + time);
                if (dataListener == null) return;
                AccThresholdEvent event = new AccThresholdEvent();
                event.setSuccess(true);
                event.setOdr(bytes[3]);
                event.setThreshold(threshold);
                event.setDuration(time);
                dataListener.onEvent(event);
            }
        }
    };
    
    /**
     * Field initializers, including transport and the timeout Runnables, run before this body, so
     * transport is non-null when the session and registry are built.
     */
    public BleSensorClient() {
        this.properties = new HashMap<>();
        this.items = new ArrayList<>();
        this.codes = new ArrayList<>();
        this.itemMap = new HashMap<>();
        this.eventQueue = new LinkedList<>();
        this.sensorDispatcher = new DeviceSession(transport);
        this.handlerRegistry = new HandlerRegistry(transport);
    }
    public BluetoothGatt getGatt() {
        return gatt;
    }

    protected void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    protected void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    /**
     * Copies data[0..7] into buffer[8..15]; data must have at least 8 elements or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void setExtendedBuffer(byte[] data) {
        for (int i = 8;i < buffer.length;i++) {
            buffer[i] = data[i - 8];
        }
    }

    /**
     * Takes the head callback for a reply that is handled outside onData. The timeout is cancelled
     * only while a waiting flag is set, and the queue must not be empty.
     */
    protected ResultCallback takePendingCallback() {
        if (waitingAck || waitingResult) {
            waitingAck = false;
            waitingResult = false;
            mainHandler.removeCallbacks(timeoutTask);
        }
        return pendingCallbacks.removeFirst();
    }

    /**
     * Writes data from index 0 onward and leaves the rest of the buffer unchanged; input longer
     * than 16 bytes throws ArrayIndexOutOfBoundsException.
     */
    protected void copyToBuffer(byte[] data) {
        for (int i = 0; i < data.length; i ++) {
            buffer[i] = data[i];
        }
    }

    protected DataCallback getDataCallback() {
        return dataCallback;
    }

    protected byte[] getBuffer() {
        return buffer;
    }

    protected ScanListener getSession() {
        return session;
    }

    /**
     * Hands listener the history records and threshold replies (0x0C, 0x33, 0x2A, 0x2D, 0x30,
     * 0x22, 0x21) of the session that the next command opens. An end frame gives it null.
     */
    public void startSession(DataListener listener) {
        sensorDispatcher.setListener(listener);
        sensorDispatcher.setEnabled(true);
    }

    /**
     * Hands listener the reply to an ODR or time-slot query (0x37, 0x39, 0x3c, 0x3e, 0x40), or
     * with accThreshold to the acceleration threshold query (0x44). Without a reply in time, it
     * gets a failed event.
     */
    public void awaitEvent(DataListener listener, boolean accThreshold) {
        dataListener = listener;
        // Only one of the two timeouts is posted per call, and dataListener is overwritten, so a
        // newer call redirects replies still owed to an earlier listener.
        mainHandler.postDelayed(accThreshold ? accTimeoutTask : eventTimeoutTask, 5000);
    }

    /**
     * Hands callback the status reply (0x17).
     */
    public void setStatusCallback(StatusCallback callback) {
        statusCallback = callback;
    }

    /**
     * Queues callback for the next result reply: of the alarm queue (0x3B, 0x3D, 0x3F), or else
     * of the pending queue. Without a reply in time, it fails with 62008.
     */
    public void addCallback(ResultCallback callback, boolean alarm) {
        if (alarm) {
            alarmCallbacks.add(callback);
            // Each alarm callback posts its own delay of the same Runnable, but one
            // removeCallbacks or one firing deals with the whole queue.
            mainHandler.postDelayed(alarmTimeoutTask, 5000);
        } else {
            pendingCallbacks.add(callback);
            waitingResult = true;
            mainHandler.postDelayed(timeoutTask, 5000);
        }
    }

    /** 获取命令处理器 */
    public HandlerRegistry getCommands() {
        return handlerRegistry;
    }

    /**
     * Fires five seconds after addCallback(callback, false) unless a result reply cancels it
     * first.
     */
    private Runnable timeoutTask = new Runnable() {
        public void run() {
            waitingAck = false;
            waitingResult = false;
            waitingReply = false;
            // Only the head callback fails with 62008 "Timeout"; any later queued callbacks stay
            // queued for following replies.
            ResultCallback removed = pendingCallbacks.removeFirst();
            DeviceKey deviceKey = new DeviceKey(62008, "Timeout");
            if (removed != null) removed.onResult(false, deviceKey);
        }
    };

    /**
     * Shared by the ODR and time-slot queries; it sends a ResultEvent marked unsuccessful and does
     * nothing when no listener is set.
     */
    private final Runnable eventTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (dataListener == null) return;
            ResultEvent event = new ResultEvent();
            event.setSuccess(false);
            dataListener.onEvent(event);
        }
    };

    /**
     * Fails the head alarm callback with 62008 "Timeout".
     */
    private Runnable alarmTimeoutTask = new Runnable() {
        @Override
        public void run() {
            ResultCallback removed = alarmCallbacks.removeFirst();
            // Unlike timeoutTask, this empties the rest of the alarm queue, so callbacks behind
            // the head are never invoked.
            alarmCallbacks.clear();
            DeviceKey deviceKey = new DeviceKey(62008, "Timeout");
            if (removed != null) removed.onResult(false, deviceKey);
        }
    };

    /**
     * Sends an unsuccessful AccThresholdEvent instead of a plain ResultEvent, so the listener can
     * tell this failure apart from the other query timeouts.
     */
    private Runnable accTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (dataListener == null) return;
            ResultEvent event = new AccThresholdEvent();
            event.setSuccess(false);
            dataListener.onEvent(event);
        }
    };

    /**
     * Set by awaitEvent and read by the query branches of onData and by eventTimeoutTask and
     * accTimeoutTask; some of those readers check it for null and some do not.
     */
    private DataListener dataListener;

}
