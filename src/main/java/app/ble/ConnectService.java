/*
 * Runs a bound Android service that takes one BLE beacon connection through a fixed sequence of
 * steps. The sequence is: connect, discover services, read the info characteristics, validate with
 * an encrypted token, optionally check a password, sync the clock, read connectable mode and
 * features, read the slot frames, then read triggers and sensors before reporting COMPLETED. The
 * GATT callbacks move the field connectStep forward, and most steps post a timeout Runnable on the
 * main-looper Handler that the matching reply removes; a timeout reports error 600001 and
 * disconnects. Commands leave through sendCommand, encrypted with the session key taken from the
 * config characteristic, and notifications return decrypted in onCharacteristicChanged, dispatched
 * on the command byte at index 2. The fields connection, connectStep, slotFrames and the flags
 * describe only the latest connect call, while connections keeps each bundle by address for
 * getDevice.
 */
package app.ble;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.sensor.AccSensorFrame;
import app.sensor.AltBeaconFrame;
import app.sensor.ApFrame;
import app.sensor.DeviceInfoFrame;
import app.sensor.ForceSensorFrame;
import app.sensor.Frame;
import app.sensor.GInfoFrame;
import app.sensor.HtSensorFrame;
import app.sensor.IBeaconFrame;
import app.sensor.LeakageFrame;
import app.sensor.LightSensorFrame;
import app.sensor.LineBeaconFrame;
import app.sensor.MagnetometerFrame;
import app.sensor.PhotoresistanceFrame;
import app.sensor.PirSensorFrame;
import app.sensor.SixAxisFrame;
import app.sensor.TamperFrame;
import app.sensor.TelemetryFrame;
import app.sensor.TemperatureFrame;
import app.sensor.TvocFrame;
import app.sensor.UidFrame;
import app.sensor.UrlFrame;
import app.sensor.VibrationFrame;

import beacon.key.DeviceKey;

import util.ByteUtils;
import util.CryptoUtil;
import util.FrameBuilder;
import util.Logger;

import config.ServiceUuids;
import config.SensorUuids;

import app.gatt.BleGattClient;
import app.gatt.GattCallback;

import model.ConnectState;
import model.ConnectableMode;
import model.ConnectionState;
import model.FirmwareVersion;
import model.FrameType;
import model.TriggerSource;

import callback.ConnectListener;
import callback.DataCallback;
import callback.PasswordCallback;
import callback.ResultCallback;
import callback.ScanListener;

import event.DataEvent;

import store.LineBeaconStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 蓝牙连接后台服务
 */
public class ConnectService extends Service {
    //数据回调
    private ConnectListener connectListener;
    //任务管理
    private BleGattManager gattManager;
    //Bluetooth API
    private BleGattClient gattClient;
    //当前设备连接信息
    private DeviceBundle connection = new DeviceBundle();
    //超时任务
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Progress of the current connection: -2 disconnected, -1 failed, 1 connecting, 2 discovering
     * services, 3 reading info, 4 validating, 5 password, 6 time sync, 7 connectable mode, 8
     * features, 9 slot frames, 10 triggers, 13 completed. Values 11 and 12 are set only by the
     * sensor and LineBeacon timeouts. Several callbacks act only at one value, so a reply arriving
     * at another step is either ignored or sent to a pending callback instead.
     */
    private int connectStep = 0;
    /**
     * Bundles keyed by formatAddress, so "aa:bb:cc:dd:ee:ff" and "AABBCCDDEEFF" find the same
     * entry; connect adds an entry and handleConnectException removes it.
     */
    private final Map<String,DeviceBundle> connections = new HashMap<>();
    private final Map<String,Integer> attempts = new HashMap<>();
    /**
     * Set from the firmware string in onCharacteristicRead. It decides which key validates the
     * device and whether a password or a time sync follows the auth write; UNDEFIND at that point
     * fails the connection.
     */
    private FirmwareVersion firmwareVersion = FirmwareVersion.UNDEFIND;
    //设备是否可连接
    private boolean connectable;
    //是否需要密码
    private boolean passwordRequired;
    //当前读取的槽位
    private Integer slotIndex;
    //槽位数目
    private int slotCount;
    //是否含有LineBeacon帧
    private boolean hasLineBeacon;
    //每个槽位读取的数据
    private byte[][][] slotFrames;

    /**
     * Set by readSensors when a PIR, photoresistance or vibration frame type is present, and
     * cleared when the 0x3a reply arrives; if it is still false after the loop, readSensors
     * completes the flow at once.
     */
    boolean sensorReadPending = false;
    /**
     * hwidReceived and lotKeyReceived record which of the two LineBeacon key replies (sub-types
     * 0x01 and 0x03) have arrived; once both are true the LineBeacon timeout is removed and both
     * reset.
     */
    private boolean hwidReceived;
    private boolean lotKeyReceived;

    /**
     * Wires the shared GATT client to this service's callback before any connect call can run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initialize();
    }

    private void initialize() {
        gattClient = BleGattClient.getInstance();
        // Every GATT event from the shared client reaches gattCallback below, which drives the
        // whole connect flow.
        gattClient.setCallback(gattCallback);
        ForegroundHelper.init(this);
    }


    //连接超时，需要取消
    private final Runnable connectTimeout = new Runnable() {
        // Each timeout Runnable here follows one pattern: report 600001 with the step's name, set
        // connectStep to the step it guards, and disconnect the address held by the current
        // bundle. The step that starts posts it, the matching reply removes it, and cancelTimeout
        // clears all of them on failure or disconnect.
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "Connecting Timeout"));
            }
            // Unlike the other timeouts, this one marks the connection as failed (-1) instead of
            // setting a step number.
            connectStep = -1;
            // The address comes from the current bundle, which connect sets before posting this
            // Runnable.
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };
    /**
     * Posted for 5 s when the info characteristics are read after discovery; only the MANUFACTURER
     * reply removes it.
     */
    private final Runnable readInfoTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "ReadingInfo Timeout"));
            }
            connectStep = 3;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };
    /**
     * Posted for 10 s after the firmware string is parsed; removed when the auth token write
     * succeeds at step 4.
     */
    private final Runnable validateTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "DeviceValidate Timeout"));
            }
            connectStep = 4;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };
    /**
     * Posted for 5 s before each syncTime call; removed by the 0x0a reply.
     */
    private final Runnable syncTimeTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "Synchronize Time Timeout"));
            }
            connectStep = 6;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };
    /**
     * Posted for 5 s with requestConnectableMode; removed by the 0x16 reply.
     */
    private final Runnable readConnectableTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "ReadConnectable Timeout"));
            }
            connectStep = 7;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };
    /**
     * Posted for 5 s before the FEATURE read; removed when that read arrives.
     */
    private final Runnable readFeatureTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "ReadFeature Timeout"));
            }
            connectStep = 8;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };
    /**
     * Posted for 10 s when slot reads start; removed once the last slot's type is read at step 9.
     */
    private final Runnable readFramesTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "Read Frames Timeout"));
            }
            connectStep = 9;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };
    /**
     * Posted for 10 s by readLineBeaconSlots; removed only after both the hwid and the lot-key
     * replies have come back.
     */
    private final Runnable readLineBeaconTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "Read LineaBeaconFrames Timeout"));
            }
            connectStep = 12;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };
    /**
     * Posted for 5 s before readTriggers; every 0x18 trigger reply removes it.
     */
    private final Runnable readTriggersTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "Read Triggers Timeout"));
            }
            connectStep = 10;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };
    /**
     * Posted for 20 s when the listener is asked for a password, so the timeout covers the time to
     * supply it and the 0x13 reply.
     */
    private final Runnable passwordTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "Password Validate Timeout"));
            }
            connectStep = 5;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };

    /**
     * Posted for 5 s before readSensors; removed by finishConfig, or at once by readSensors when
     * it has nothing to read.
     */
    private final Runnable readSensorsTimeout = new Runnable() {
        @Override
        public void run() {
            if (connectListener != null) {
                connectListener.onError(new DeviceKey(600001, "Read Sensors Timeout"));
            }
            connectStep = 11;
            gattClient.disconnect(connection.frameParser.getAddress());
        }
    };

    /**
     * Builds a 16-byte auth token: the 6 MAC bytes from the address with colons removed, 8 random
     * bytes, then 2 zero bytes. For "AA:BB:CC:DD:EE:FF" that is AABBCCDDEEFF, the random bytes,
     * and 0000. The token is encrypted with ServiceUuids.currentKey, which the firmware branch
     * chose, and written to the config characteristic; the write callback at step 4 then moves the
     * flow on.
     */
    private void writeAuthToken(final BluetoothGatt gatt) {
        byte[] mac = ByteUtils.hexToBytes(gatt.getDevice().getAddress().replaceAll(":", ""));
        byte[] random = ByteUtils.randomBytes(8);

        //保存随机数
        connection.deviceInfo.setExtendedBuffer(random);
        // concat is applied twice: 6 + 8 bytes, then 2 more zero bytes, giving 16 bytes.
        byte[] token = ByteUtils.concat(ByteUtils.concat(mac, random), new byte[2]);

        byte[] encryptString = new byte[0];
        try {
            encryptString = CryptoUtil.encrypt(ServiceUuids.currentKey, token);
            Logger.log("tag"+"encryptString",ByteUtils.toHex(encryptString));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final byte[] finalEncryptString = encryptString;
        // The write is posted to the main-looper Handler instead of being issued inside the read
        // callback that calls this method.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                gattClient.writeCharacteristic(gatt.getDevice().getAddress(), ServiceUuids.CONFIG_SERVICE, ServiceUuids.CONFIG_CHARACTERISTIC, finalEncryptString);
            }
        });
    }

    /**
     * Marks the flow as failed and clears every pending timeout before reporting anything.
     */
    private void onConnectFailed(String address) {
        connectStep = -1;
        cancelTimeout(-1);
        BleSensorClient deviceInfo = connection.deviceInfo;
        // For a busy device the outcome goes to its scan session's onComplete(true) and the
        // listener hears nothing. Otherwise the device state becomes ConnectFailed and the
        // listener gets CONNECTFAILED.
        if (deviceInfo.busy) {
            Logger.print("scanotadevice");
            ScanListener session = connection.deviceInfo.getSession();
            if (session != null) {
                session.onComplete(true);
            }
        } else {
            deviceInfo.setConnectionState(ConnectionState.ConnectionStateConnectFailed);
            if (connectListener != null) connectListener.onStateChanged(ConnectState.CONNECTFAILED, null);
        }
    }

    /**
     * Same split as onConnectFailed, but with step -2 and DISCONNECTED; the device's connection
     * state is not changed here.
     */
    private void onDisconnected(String address) {
        connectStep = -2;
        cancelTimeout(-2);
        if (connection.deviceInfo.busy) {
            Logger.print("scanotadevice");
            ScanListener session = connection.deviceInfo.getSession();
            if (session != null) {
                session.onComplete(true);
            }
        } else {
            if (connectListener != null) connectListener.onStateChanged(ConnectState.DISCONNECTED, null);
        }
    }

    /**
     * Sends both LineBeacon read commands back to back. Their 0x29 replies go to
     * handleLineBeaconResponse, which removes the 10 s timeout once both key sets have arrived.
     */
    private void readLineBeaconSlots() {
        byte[][] readLineBeaconSlots = FrameBuilder.lineBeaconReadCommands();
        sendCommand(readLineBeaconSlots[0]);
        sendCommand(readLineBeaconSlots[1]);
        mainHandler.postDelayed(readLineBeaconTimeout, 10000);
    }

    /**
     * Normalises a MAC for map keys: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
     */
    private String formatAddress(String address) {
        return address.replace(":", "").toUpperCase();
    }
    /**
     * Lets a component in the same process that binds to the service call its public methods
     * directly.
     */
    public class LocalBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    /**
     * Returns a new binder for each bind; every one hands back this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Drops every timeout and Runnable still pending on the main handler, so none of them fires
     * after the service is destroyed.
     */
    @Override
    public void onDestroy() {
        Logger.print("ConnectService onDestroy()");
        mainHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * Connects to the beacon at address and reports each step to listener. What the connection
     * reads is kept under the address, for getDevice.
     */
    public void connect(String address, ConnectListener listener) {
        // Every call replaces the listener and the current bundle, and all later callbacks read
        // and write this new bundle.
        connectListener = listener;
        connection = new DeviceBundle();
        connection.frameParser.setAddress(address);
        // The bundle is stored before connecting, so getDevice finds it even while the flow is
        // still running.
        connections.put(formatAddress(address), connection);
        connectStep = 1;
        // The 10 s connect timeout is removed as soon as onConnectionStateChange handles any
        // state, success or not.
        mainHandler.postDelayed(connectTimeout, 10000);
        gattClient.connect(this, address);
    }

    /**
     * The client of the beacon connected at address, or null.
     */
    public BleSensorClient getDevice(String address) {
        DeviceBundle bundle = connections.get(formatAddress(address));
        return bundle == null ? null : bundle.deviceInfo;
    }

    /**
     * Encrypts a command with the session key in the device buffer, copied there from the config
     * read, and writes it to the config characteristic through the gatt stored at step 4. Errors
     * are printed and dropped, so during the connect flow a lost command surfaces only as that
     * step's timeout.
     */
    public void sendCommand(final byte[] command) {
        try {
            byte[] encrypt = CryptoUtil.encrypt(connection.deviceInfo.getBuffer(), command);
            BleGattClient.getInstance().writeCharacteristic(connection.deviceInfo.getGatt().getDevice().getAddress(), ServiceUuids.CONFIG_SERVICE, ServiceUuids.CONFIG_CHARACTERISTIC, encrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 0x42 with a single zero byte; the 0x42 reply carries one rate bit per channel.
     */
    public void requestBroadcastRate() {
        byte[] broadcastRate = ByteUtils.buildCommand((byte) 0x42, new byte[]{(byte) 0x00});
        sendCommand(broadcastRate);
    }

    /**
     * Command 0x16; its reply lists a value per channel that decides whether the device counts as
     * connectable.
     */
    public void requestConnectableMode() {
        byte[] connectableMode = ByteUtils.buildCommand((byte) 0x16, new byte[]{(byte) 0x00});
        sendCommand(connectableMode);
    }

    /**
     * Only PIR, photoresistance and vibration frame types need a sensor read. If none of them is
     * present, the flow completes here: the sensor timeout is removed and COMPLETED is reported.
     * Otherwise the read command is sent and the 0x3a reply finishes the flow through
     * finishConfig.
     */
    public void readSensors(){
        for (FrameType frameType : connection.deviceInfo.sensorInfo.getFrameTypes()) {
            switch (frameType){

                case FramePIRSensor:
                case FramePhotoresistance:
                case FrameVibration:
                {
                    sensorReadPending = true;
                }
            }
        }
        if (!sensorReadPending) {
            mainHandler.removeCallbacks(readSensorsTimeout);
            if (connectListener != null) {
                connectListener.onStateChanged(ConnectState.COMPLETED, null);
                connectStep = 13;
            }
            return;
        }
        byte[] readSensorsCommand = FrameBuilder.readSensorsCommand();
        sendCommand(readSensorsCommand);
    }

    /**
     * Called on the 0x3a sensor reply; reports COMPLETED and removes the sensor timeout.
     */
    private void finishConfig() {
        if (connectListener != null) {
            connectListener.onStateChanged(ConnectState.COMPLETED, null);
            connectStep = 13;
        }
        mainHandler.removeCallbacks(readSensorsTimeout);
    }

    /**
     * Turns two bitmasks from a 0x1c reply into trigger sources. Bit i of value adds the source
     * whose value is i + 8, and bit i of start adds the source whose value is i. For value 0x03
     * and start 0x04 that gives sources 8, 9 and 2. Each match is appended to the sensor info's
     * trigger list, which decides after the last slot whether triggers are read.
     */
    private void addTriggerTypes(byte value, byte start) {
        Logger.log("ConnectService", "trigger type, start:" + start + " " + value);
        for (int i = 0; i < value; i++) {
            // For a positive value the loop bound exceeds the index of its highest set bit: for
            // 0x03, i runs over 0..2 and sees bits 0 and 1.
            if ((value & (byte) (1 << i)) != 0) {
                for (TriggerSource triggerSource : TriggerSource.values()) {
                    if (triggerSource.getValue() == i + 8) {
                        Logger.print("value" + triggerSource);
                        Logger.log("ConnectService", "add trigger type:" + triggerSource.name() + " " + triggerSource.getValue());
                        this.connection.deviceInfo.sensorInfo.triggers.add(triggerSource);
                    }
                }
            }
        }
        // Likewise for start: with 0x04, i runs over 0..3 and bit 2 is found.
        for (int i = 0; i < Math.abs(start); i++) {
            if ((start & (byte) (1 << i)) != 0) {
                for (TriggerSource triggerSource : TriggerSource.values()) {
                    if (triggerSource.getValue() == i) {
                        Logger.log("ConnectService", "add trigger type:" + triggerSource.name() + " " + triggerSource.getValue());
                        this.connection.deviceInfo.sensorInfo.triggers.add(triggerSource);
                    }
                }
            }
        }
    }

    /**
     * Handles the three-byte form of the 0x1c reply. Each byte is widened to 0..255, then bit i of
     * the first adds the source valued i + 16, of the second i + 8, and of the third i. For bytes
     * 0x05, 0x00, 0x02 this adds sources 16, 18 and 1.
     */
    private void addTriggerData(byte value0, byte value1, byte value2) {
        int data0 = value0;
        int data1 = value1;
        int data2 = value2;
        // Java bytes are signed, so 0xF0 arrives as -16; adding 256 gives 240, which keeps the
        // loop bounds below positive.
        if (data0 < 0) {
            data0 += 256;
        }
        if (data1 < 0) {
            data1 += 256;
        }
        if (data2 < 0) {
            data2 += 256;
        }
        Logger.log("ConnectService", "add trigger data:" + data0 + " " + data1 + " " + data2);
        // Highest byte: bit 0 maps to source 16 and bit 2 to source 18.
        for (int i = 0; i < data0; i++) {
            if ((data0 & (byte) (1 << i)) != 0) {
                for (TriggerSource triggerSource : TriggerSource.values()) {
                    if (triggerSource.getValue() == i + 16) {
                        Logger.log("ConnectService", "add trigger type: i=" + i + " " + triggerSource.name() + " " + triggerSource.getValue());
                        this.connection.deviceInfo.sensorInfo.triggers.add(triggerSource);
                    }
                }
            }
        }
        // Middle byte, offset 8, the same offset addTriggerTypes uses for its first mask.
        for (int i = 0; i < data1; i++) {
            if ((data1 & (byte) (1 << i)) != 0) {
                for (TriggerSource triggerSource : TriggerSource.values()) {
                    if (triggerSource.getValue() == i + 8) {
                        Logger.log("ConnectService", "add trigger type: i=" + i + " " + triggerSource.name() + " " + triggerSource.getValue());
                        this.connection.deviceInfo.sensorInfo.triggers.add(triggerSource);
                    }
                }
            }
        }
        // Lowest byte, with no offset: bit i is the source whose value is i.
        for (int i = 0; i < data2; i++) {
            if ((data2 & (byte) (1 << i)) != 0) {
                for (TriggerSource triggerSource : TriggerSource.values()) {
                    if (triggerSource.getValue() == i) {
                        Logger.log("ConnectService", "add trigger type: i=" + i + " " + triggerSource.name() + " " + triggerSource.getValue());
                        this.connection.deviceInfo.sensorInfo.triggers.add(triggerSource);
                    }
                }
            }
        }
    }

    /**
     * Sends command 24 (0x18) once per slot with the slot index as its one byte. Each 0x18 reply
     * adds one DataEvent, and the reply for the last slot index moves the flow on.
     */
    public void readTriggers() {
        for (int i = 0; i < connection.deviceInfo.sensorInfo.getSlotCount(); i++) {
            byte[] readTriggers = ByteUtils.buildCommand((byte) 24, new byte[]{(byte) i});
            sendCommand(readTriggers);
        }
    }

    /**
     * Each step maps to its own timeout. Failed (-1) and disconnected (-2) end the connection, so
     * they remove every step's timeout, the LineBeacon read's too. Step 12 matches no case.
     */
    private void cancelTimeout(int connectStep) {
        switch (connectStep) {
            case -1:
            case -2: {
                // Recursing over 1..11 reuses the single-step cases; values 2 and 12 have no case
                // and do nothing.
                for (int step = 1; step <= 11; step++) {
                    cancelTimeout(step);
                }
                // The LineBeacon timeout is removed separately because its step value is not one
                // of the cases.
                mainHandler.removeCallbacks(readLineBeaconTimeout);
                break;
            }

            case 1: {
                mainHandler.removeCallbacks(connectTimeout);
                break;
            }
            case 3: {
                mainHandler.removeCallbacks(readInfoTimeout);
                break;
            }
            case 4: {
                mainHandler.removeCallbacks(validateTimeout);
                break;
            }
            case 6: {
                mainHandler.removeCallbacks(syncTimeTimeout);
                break;
            }
            case 7: {
                mainHandler.removeCallbacks(readConnectableTimeout);
                break;
            }

            case 8: {
                mainHandler.removeCallbacks(readFeatureTimeout);
                break;
            }
            case 9: {
                mainHandler.removeCallbacks(readFramesTimeout);
                break;
            }
            case 10: {
                mainHandler.removeCallbacks(readTriggersTimeout);
                break;
            }
            case 5: {
                mainHandler.removeCallbacks(passwordTimeout);
                break;
            }
            case 11: {
                mainHandler.removeCallbacks(readSensorsTimeout);
                break;
            }
        }
    }

    /**
     * Command 0x1c with one zero byte; its replies, with sub-type 0x03 or 0x04 at index 1, fill
     * the trigger list through addTriggerTypes and addTriggerData.
     */
    public void readFrames() {
        byte[] readAllFrames = ByteUtils.buildCommand((byte) 0x1c, new byte[]{(byte) 0x00});
        sendCommand(readAllFrames);
    }

    /**
     * Reads the FEATURE characteristic of the sensor service; onCharacteristicRead builds
     * SensorInfo from it and starts reading the frames.
     */
    public void readDeviceInfo(BluetoothGatt gatt) {
        BleGattClient.getInstance().readCharacteristic(gatt.getDevice().getAddress(), SensorUuids.SENSOR_SERVICE, SensorUuids.FEATURE);
    }

    /**
     * Wraps a 4-byte timestamp in command 0x0a. Callers pass the current time in seconds since the
     * epoch from intToBytes, and the 0x0a reply moves on to the connectable-mode read.
     */
    public void syncTime(byte[] time) {
        byte[] timestamp = ByteUtils.buildCommand((byte) 0x0a, time);
        sendCommand(timestamp);
    }

    /**
     * Shared end of a connection: reports a failure when isException is true and a disconnect
     * otherwise, clears notifyEnabled, and disconnects.
     */
    private void handleConnectException(BluetoothGatt gatt, boolean isException) {
        Logger.print("STATE_CONNECTED connectException");
        if (isException) {
            onConnectFailed(gatt.getDevice().getAddress());
        } else {
            onDisconnected(gatt.getDevice().getAddress());
        }
        Logger.print("connectException()");
        connection.deviceInfo.notifyEnabled = false;
        gattClient.disconnect(gatt.getDevice().getAddress());

        // Removing the bundle means getDevice returns null for this address from now on.
        connections.remove(formatAddress(gatt.getDevice().getAddress()));
    }

    /**
     * Parses 0x29 LineBeacon replies. Index 1 separates key-setting acknowledgements (0x03) from
     * key reads, and index 3 says which key. Replies shorter than 5 bytes are ignored.
     */
    private void handleLineBeaconResponse(byte[] value) {
        if (value.length < 5) {
            return;
        }
        switch (value[1]) {
            case 0x03:
                String keySetting = "";
                // Acknowledgement: index 3 of 0x00 is the hwid/vendor key write and 0x02 the lot
                // key write, with index 4 of 0x00 meaning success. Any other index 3 leaves
                // without logging.
                if (value[3] == (byte) 0x00) {
                    if (value[4] == (byte) 0x00) {
                        keySetting = "hwid vendory_key__success";
                    } else {
                        keySetting = "hwid vendory_key__fail";
                    }
                } else if (value[3] == (byte) 0x02) {
                    if (value[4] == (byte) 0x00) {
                        keySetting = "lot_key__success";
                    } else {
                        keySetting = "lot_key__fail";
                    }
                } else {
                    break;
                }
                Logger.log("setLineBeacon", keySetting);
                break;

            default:
                // Key read for hwid and vendor key; sub-type 0x03 for the lot key is checked
                // independently below.
                if (value[3] == (byte) 0x01) {
                    hwidReceived = true;
                    // Bytes 4..12 give 18 hex characters: the first 10 (5 bytes) are the hwid and
                    // the last 8 (4 bytes) are the vendor key. Arrays.copyOfRange pads with zeros
                    // when the reply is shorter than 13 bytes.
                    String hwidVendorHex = ByteUtils.toHex(Arrays.copyOfRange(value, 4, 13));
                    String hwid = hwidVendorHex.substring(0, 10);
                    String vendorKey = hwidVendorHex.substring(10);

                    Logger.log("hwid_verdor_data", hwidVendorHex + " ,hwid: " + hwid + " ,verdor_key " + vendorKey);
                    // The LineBeacon store is found among the device's frame handlers by frame
                    // type and cast; the keys are kept there, not in the frame list.
                    LineBeaconStore lineBeaconStore = (LineBeaconStore) connection.deviceInfo.getCommands().getFrameHandlers().get(FrameType.FrameLineBeacon);
                    lineBeaconStore.setHwid(hwid);
                    lineBeaconStore.setVendorKey(vendorKey);
                }

                if (value[3] == (byte) 0x03) {
                    lotKeyReceived = true;
                    // Bytes 4..11 give the 8-byte lot key as 16 hex characters, again zero-padded
                    // if the reply is short.
                    String lotKey = ByteUtils.toHex(Arrays.copyOfRange(value, 4, 12));
                    Logger.log("hwid_verdor_data", ",lot_key: " + lotKey);
                    LineBeaconStore lineBeaconStore = (LineBeaconStore) connection.deviceInfo.getCommands().getFrameHandlers().get(FrameType.FrameLineBeacon);
                    lineBeaconStore.setLotKey(lotKey);

                }
                // Both replies are needed before the timeout is removed, and they may come in
                // either order; resetting the flags readies them for the next LineBeacon read.
                if (lotKeyReceived && hwidReceived) {
                    mainHandler.removeCallbacks(readLineBeaconTimeout);
                    hwidReceived = false;
                    lotKeyReceived = false;
                }
                break;
        }
    }



    /**
     * Queues, for every slot, a write of its index to SLOT_INDEX followed by reads of data, extra,
     * state and type. The results land in slotFrames through onCharacteristicRead at slotIndex,
     * which the SLOT_INDEX write callback sets. So each slot's four reads must complete after its
     * own index write and before the next one.
     */
    public void readSlots(final BluetoothGatt gatt) {
        int slots = connection.deviceInfo.sensorInfo.getSlotCount();
        final String address = gatt.getDevice().getAddress();
        // Sized as slot count x 4, one entry per characteristic read; the arrays inside are filled
        // by the read callbacks.
        slotFrames = new byte[slots][4][];
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < slots; i++) {
                    // The slot index goes out as a single byte, so slots 0..255 fit.
                    BleGattClient.getInstance().writeCharacteristic(address, SensorUuids.SENSOR_SERVICE, SensorUuids.SLOT_INDEX, new byte[]{(byte) i});
                    BleGattClient.getInstance().readCharacteristic(address, SensorUuids.SENSOR_SERVICE, SensorUuids.SLOT_DATA);
                    BleGattClient.getInstance().readCharacteristic(address, SensorUuids.SENSOR_SERVICE, SensorUuids.SLOT_EXTRA);
                    BleGattClient.getInstance().readCharacteristic(address, SensorUuids.SENSOR_SERVICE, SensorUuids.SLOT_STATE);
                    BleGattClient.getInstance().readCharacteristic(address, SensorUuids.SENSOR_SERVICE, SensorUuids.SLOT_TYPE);
                }
            }
        });
    }
    //client callback
    private final GattCallback gattCallback = new GattCallback() {
        // Handling is delayed 200 ms on the main looper and synchronized on the class. A
        // successful connect counts only while connectStep is at most 1, so a repeated connected
        // event later in the flow does not restart discovery. A disconnect with success status is
        // reported as a disconnect; any non-success status is reported as a failed connection.
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.log("ConnectService", "onConnectStateChange status = " + status + ",newState=" + newState);
                    synchronized (ConnectService.class) {
                        mainHandler.removeCallbacks(connectTimeout);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothGatt.STATE_CONNECTED) {
                                if (connectStep <= 1) {
                                    connectStep = 2;
                                    if (connectListener != null)
                                        connectListener.onStateChanged(ConnectState.CONNECTED, null);
                                    // Discovery results come back in onServicesDiscovered, which
                                    // carries the flow on to step 3.
                                    gatt.discoverServices();
                                }
                            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                                handleConnectException(gatt, false);
                            }
                        } else {
                            handleConnectException(gatt, true);
                        }
                    }
                }
            },200);
        }

        // Every notification is decrypted with the session key. Replies shorter than 3 bytes, or
        // that fail to decrypt, are dropped. Byte 2 is the command and selects the step.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            Logger.log("zed_"+"ChangedCharacteristic",Arrays.toString(characteristic.getValue()));
            byte[] response = connection.deviceInfo.getBuffer();
            byte[] _value = new byte[]{};
            try {
                // If decryption throws, _value stays empty and the length check below drops the
                // reply.
                _value = CryptoUtil.decrypt(response, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (_value == null || _value.length < 3) {
                return;
            }
            byte command = _value[2];
            switch (command) {
                // Time-sync reply: moves from step 6 to reading connectable mode (step 7) under a
                // 5 s timeout.
                case 0x0a: {
                    if (_value.length < 4) {
                        break;
                    }
                    mainHandler.removeCallbacks(syncTimeTimeout);
                    byte status = _value[3];
                    if (connectListener != null)
                        connectListener.onStateChanged(ConnectState.READINGCONNECTABLE, null);
                    connectStep = 7;
                    mainHandler.postDelayed(readConnectableTimeout, 5000);
                    Logger.print("读取可连接模式");
                    requestConnectableMode();
                    break;
                }
                case 0x16: {
                    mainHandler.removeCallbacks(readConnectableTimeout);
                    Logger.print("查询广播模式结果1 " + Arrays.toString(_value));
                    boolean con = false;
                    // Channel values sit at every other byte from index 4, stopping before the
                    // last byte; a 10-byte reply checks indices 4, 6 and 8. The device counts as
                    // connectable if any channel holds 0 or 6.
                    for(int i = 4;i<_value.length-1;i+=2){
                        Logger.print("每个通道的值 "+_value[i]);
                        if(_value[i]==0||_value[i]==6){
                            con = true;
                            break;
                        }
                    }
                    connectable = con;
                    // The flow advances only at step 7; at any other step the reply just updates
                    // connectable.
                    if (connectStep == 7)  {
                        connectStep = 8;
                        if (connectListener != null)
                            connectListener.onStateChanged(ConnectState.READINGFEATURE, null);
                        mainHandler.postDelayed(readFeatureTimeout, 5000);

                        readDeviceInfo(gatt);
                    }
                    break;
                }
                // Trigger reply for one slot: index 3 is the slot, index 4 the trigger code, and
                // bytes 5..8 the condition. Replies under 9 bytes are skipped, and codes missing
                // from the switch leave the event's source unset.
                case 0x18: {
                    if (_value.length < 9) {
                        break;
                    }
                    mainHandler.removeCallbacks(readTriggersTimeout);
                    DataEvent dataEvent = new DataEvent();
                    dataEvent.setSlot(_value[3]);

                    switch (_value[4]) {
                        // The code byte is signed, so 0xFF arrives as -1 and maps to no trigger.
                        case -1: {
                            dataEvent.setTriggerSource(TriggerSource.TRIGGER_SRC_NONE);
                            break;
                        }
                        case 0: {
                            dataEvent.setTriggerSource(TriggerSource.MOTION_DETECT);
                            break;
                        }
                        case 1: {
                            dataEvent.setTriggerSource(TriggerSource.TEMPERATURE_ABOVE_ALARM);
                            break;
                        }
                        case 2: {
                            dataEvent.setTriggerSource(TriggerSource.TEMPERATURE_BELOW_ALARM);
                            break;
                        }
                        case 3: {
                            dataEvent.setTriggerSource(TriggerSource.HUMIDITY_ABOVE_ALRM);
                            break;
                        }

                        case 4: {
                            dataEvent.setTriggerSource(TriggerSource.HUMIDITY_BELOW_ALRM);
                            break;
                        }
                        case 5: {
                            dataEvent.setTriggerSource(TriggerSource.LIGHT_ABOVE_ALRM);
                            break;
                        }
                        case 11: {
                            dataEvent.setTriggerSource(TriggerSource.LIGHT_BELOW_ALARM);
                            break;
                        }
                        case 12: {
                            dataEvent.setTriggerSource(TriggerSource.FORCE_ABOVE_ALRM);
                            break;
                        }
                        case 13: {
                            dataEvent.setTriggerSource(TriggerSource.FORCE_BELOW_ALRM);
                            break;
                        }
                        case 14: {
                            dataEvent.setTriggerSource(TriggerSource.PIR_DETECT);
                            break;
                        }
                        case 15: {
                            dataEvent.setTriggerSource(TriggerSource.TVOC_ABOVE_ALARM);
                            break;
                        }
                        case 16: {
                            dataEvent.setTriggerSource(TriggerSource.TVOC_BELOW_ALARM);
                            break;
                        }
                        case 18: {
                            dataEvent.setTriggerSource(TriggerSource.LEAKAGE_ALARM);
                            break;
                        }
                        case 17: {
                            dataEvent.setTriggerSource(TriggerSource.VIBRATION_DETECT);
                            break;
                        }
                        case 6: {
                            dataEvent.setTriggerSource(TriggerSource.BTN_PUSH_EVT);
                            break;
                        }
                        case 7: {
                            dataEvent.setTriggerSource(TriggerSource.BTN_RELEASE_EVT);
                            break;
                        }
                        case 8: {
                            dataEvent.setTriggerSource(TriggerSource.BTN_STAP_EVT);
                            break;
                        }
                        case 9: {
                            dataEvent.setTriggerSource(TriggerSource.BTN_DTAP_EVT);
                            break;
                        }
                        case 10: {
                            dataEvent.setTriggerSource(TriggerSource.BTN_TTAP_EVT);
                            break;
                        }
                    }

                    // The condition is the four bytes at 5..8, converted by ByteUtils.bytesToInt.
                    int condition = ByteUtils.bytesToInt(Arrays.copyOfRange(_value, 5, 9));
                    dataEvent.setCondition(condition);
                    Logger.log("condition", "slot" + _value[3] + "condition" + "=" + condition);
                    FirmwareVersion version = connection.deviceInfo.sensorInfo.getVersion();
                    // Firmware versions above 4 with more than 12 bytes add a little-endian
                    // duration at 9..10, a power byte at 11, and a flag at 12 that is true when
                    // that byte is 0. For byte 9 = 0x2C and byte 10 = 0x01 the duration is 0x012C
                    // = 300.
                    if (version.getValue() > 4 && _value.length > 12) {
                        int high = _value[10] & 0xFF;
                        int low = _value[9] & 0xFF;
                        dataEvent.setDuration((short) (low | high << 8));

                        dataEvent.setPower(_value[11]);

                        if (_value[12] == 0) {
                            dataEvent.setFlag(true);
                        } else {
                            dataEvent.setFlag(false);
                        }

                    }

                    // Events are queued in reply order, one per slot.
                    connection.deviceInfo.eventQueue.add(dataEvent);
                    // Only the reply for the last slot index moves the flow on (slot count 3, slot
                    // 2). 2.5.x firmware reads the broadcast rate first, and its reply then starts
                    // the sensor read; other versions start the sensor read now.
                    if (_value[3] + 1 == connection.deviceInfo.sensorInfo.getSlotCount()) {

                        if (version == FirmwareVersion.VERSION2_5_X) {
                            Logger.print("读取设备广播速率");
                            requestBroadcastRate();
                        } else {
                            if (connectListener != null)
                                connectListener.onStateChanged(ConnectState.READINGSENSORS, null);
                            mainHandler.postDelayed(readSensorsTimeout, 5000);
                            Logger.print("读取传感器数据1");
                            readSensors();
                        }
                    }
                    break;
                }

                // Password reply, where index 3 of 0 means accepted. During the connect flow (step
                // 5), acceptance moves on to time sync and rejection reports 62003. At any other
                // step the result goes to the device's pending callback, with 62009 on rejection.
                case 0x13: {
                    if (_value.length < 4) {
                        break;
                    }
                    mainHandler.removeCallbacks(passwordTimeout);
                    if (_value[3] == 0) {
                        if (connectStep == 5) {
                            if (connectListener != null)
                                connectListener.onStateChanged(ConnectState.SYNCHRONIZINGTIME, null);
                            connectStep = 6;
                            mainHandler.postDelayed(syncTimeTimeout, 5000);
                            // Seconds since the epoch as an int; intToBytes gives the 4 bytes for
                            // command 0x0a.
                            int timestamp = (int) (System.currentTimeMillis() / 1000);
                            byte[] timestampByte = ByteUtils.intToBytes(timestamp);
                            syncTime(timestampByte);
                        } else {
                            ResultCallback callback = connection.deviceInfo.takePendingCallback();
                            if (callback != null) callback.onResult(true, null);
                        }
                    } else {
                        if (connectStep == 5) {
                            if (connectListener != null)
                                connectListener.onError(new DeviceKey(62003, "Failed"));
                        } else {
                            ResultCallback callback = connection.deviceInfo.takePendingCallback();
                            if (callback != null)
                                callback.onResult(false, new DeviceKey(62009, "Failed"));
                        }
                    }
                    break;
                }
                case 0x29: {
                    handleLineBeaconResponse(_value);
                    break;
                }
                // Sensor-read reply: ends the flow and clears the pending flag.
                case 0x3a: {
                    finishConfig();
                    sensorReadPending = false;
                    Logger.print("设置传感器时区 " + "完毕");
                    break;
                }
                // Reply to readFrames: index 1 of 0x03 is the two-byte trigger-type form and 0x04
                // the three-byte trigger-data form; replies too short for their form are skipped.
                case 0x1c: {
                    if (_value[1] == 0x03 && _value.length > 4) {
                        ConnectService.this.addTriggerTypes(_value[3], _value[4]);
                    } else {
                        if (_value[1] == 0x04 && _value.length > 5) {
                            ConnectService.this.addTriggerData(_value[3], _value[4], _value[5]);
                        }
                    }

                    break;
                }
                // Broadcast-rate reply: byte 3 holds one rate bit per channel and is also stored
                // raw as the device mode.
                case 0x42: {
                    if (_value.length < 4) {
                        break;
                    }
                    connection.deviceInfo.mode = _value[3];
                    // The binary string is left-padded to 6 digits and reversed so that character
                    // i is bit i. For 0x05: "101" becomes "000101", reversed "101000", so channels
                    // 0 and 2 get rate 1 and channel 1 gets rate 0.
                    String ss = Integer.toBinaryString(_value[3]);
                    if (ss.length() < 6) {
                        int length = 6 - ss.length();
                        String start = "";
                        for (int i = 0; i < length; i++) {
                            start = start + "0";
                        }
                        ss = start + ss;
                    }
                    ss = new StringBuffer(ss).reverse().toString();
                    Logger.print("设备广播速率 " + _value[3] + "，通道长度：" + ss.length());
                    List<Frame> frames = connection.deviceInfo.items;
                    for (int i = 0; i < frames.size(); i++) {
                        Frame frame = frames.get(i);
                        int broadcastingChannel = frame.getIndex();
                        // A frame whose slot index falls outside the string keeps its current
                        // rate.
                        if (broadcastingChannel < 0 || broadcastingChannel >= ss.length()) {
                            continue;
                        }
                        int rate = Integer.parseInt(ss.substring(broadcastingChannel, broadcastingChannel + 1));
                        Logger.print("设备广播速率 通道：" + broadcastingChannel + " 速率：" + rate + " " + frame.getType().name());
                        frame.setRate(rate);
                    }
                    if (connectListener != null)
                        connectListener.onStateChanged(ConnectState.READINGSENSORS, null);
                    // The 5 s sensor timeout starts here for 2.5.x firmware, since its trigger
                    // reply skipped straight to this rate read.
                    mainHandler.postDelayed(readSensorsTimeout, 5000);
                    Logger.print("读取传感器数据2");
                    readSensors();

                    break;
                }
            }
            // Runs for every decrypted reply of 3 or more bytes, whether or not a branch above
            // handled it.
            DataCallback dataCallback = connection.deviceInfo.getDataCallback();
            if (dataCallback != null) {
                Logger.print(ByteUtils.toHex(_value));
                dataCallback.onData(_value);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        // Completes three kinds of writes: queued writes under the queued ACL, the connect flow's
        // config writes, and slot index or setting writes.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Logger.log("ConnectService",  "onCharacterWrite " + Arrays.toString(characteristic.getValue())
                    + " status " + status + " " + Thread.currentThread().getName());


            // When the ACL property equals ACL_QUEUED, reads and writes on QUEUED_CHARACTERISTIC
            // belong to gattManager's queue and bypass the connect flow. gattManager is set during
            // service discovery, so this path needs discovery to have run.
            if(characteristic.getUuid().equals(ServiceUuids.QUEUED_CHARACTERISTIC) ) {
                String acl = connection.deviceInfo.properties.get(ServiceUuids.KEY_ACL);

                if (ServiceUuids.ACL_QUEUED.equals( acl )) {
                    gattManager.cancelTimeout();
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        gattManager.completeCurrent(null);
                    }else {
                        gattManager.failCurrent("write characteristic fail");
                    }
                    gattManager.resumeQueue();
                    return;
                }
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(ServiceUuids.CONFIG_CHARACTERISTIC)) {
                    // At step 4 the finished write is the auth token. The gatt is stored for
                    // sendCommand, the device is marked connected, and the firmware version picks
                    // the next step. Base firmware goes straight to time sync; the newer versions
                    // listed first ask for a password when the config read flagged one.
                    if (connectStep == 4) {
                        mainHandler.removeCallbacks(validateTimeout);
                        connection.deviceInfo.setGatt(gatt);
                        connection.deviceInfo.setConnectionState(ConnectionState.ConnectionStateConnected);
                        int timestamp = (int) (System.currentTimeMillis() / 1000);
                        switch (firmwareVersion) {
                            case VERSIONBASE:
                                if (connectListener != null)
                                    connectListener.onStateChanged(ConnectState.SYNCHRONIZINGTIME, null);
                                connectStep = 6;
                                mainHandler.postDelayed(syncTimeTimeout, 5000);
                                byte[] timestampByte = ByteUtils.intToBytes(timestamp);
                                syncTime(timestampByte);
                                return;
                            case VERSION0_9_8:
                            case VERSION0_9_9:
                            case VERSION2_0_0:
                            case VERSION2_2_60:
                            case VERSION2_NEW:
                            case VERSION2_5_X:
                            case VERSIONMAX:
                                // The 20 s timeout is posted either way, but step 5 and the
                                // PasswordCallback happen only when a listener exists to receive
                                // them.
                                if (passwordRequired) {
                                    mainHandler.postDelayed(passwordTimeout, 20000);
                                    if (connectListener != null){
                                        connectStep = 5;
                                        connectListener.onStateChanged(ConnectState.PASSWORDVALIDATING, new PasswordCallback() {
                                            @Override
                                            public void setPassword(String password) {
                                                // 0x13 carries the password; its reply moves on or reports 62003.
                                                sendCommand(ByteUtils.buildCommand((byte) 0x13, password.getBytes(StandardCharsets.UTF_8)));
                                            }
                                        });
                                    }
                                } else {
                                    if (connectListener != null)
                                        connectListener.onStateChanged(ConnectState.SYNCHRONIZINGTIME, null);
                                    connectStep = 6;
                                    mainHandler.postDelayed(syncTimeTimeout, 5000);
                                    syncTime(ByteUtils.intToBytes(timestamp));
                                }
                                break;
                            // A version still undefined at this point fails and disconnects.
                            case UNDEFIND: {
                                onConnectFailed(gatt.getDevice().getAddress());
                                gattClient.disconnect(gatt.getDevice().getAddress());
                                break;
                            }
                            default:
                                break;
                        }
                    } else if (connectStep == 11) {
                        Logger.print("STATE_READINGSENSORS 这一步什么事都没做");
                    } else {
                        DataCallback dataCallback = connection.deviceInfo.getDataCallback();
                        if (dataCallback != null) {
                            dataCallback.onWriteResult(true);
                        }
                    }
                } else if (characteristic.getUuid().equals(SensorUuids.SLOT_INDEX)) {
                    // Records which slot the following data, extra, state and type reads belong
                    // to, taken from the index byte just written.
                    slotIndex = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

                } else if (characteristic.getUuid().equals(SensorUuids.SLOT_TYPE)) {
                } else if (characteristic.getUuid().equals(SensorUuids.SLOT_STATE)) {
                } else if (characteristic.getUuid().equals(SensorUuids.SETTING)) {
                    // A setting write completes the device's pending callback with success.
                    ResultCallback callback = connection.deviceInfo.takePendingCallback();
                    if (callback != null) {
                        callback.onResult(true, null);
                    }
                }
            } else {
                Logger.print("zed_WriteCharacteristic 断开连接 1");
                // Failed writes are reported only once the flow has completed (step 13). During
                // the connect flow they are left to the step timeouts.
                if (connectStep == 13) {
                    if (characteristic.getUuid().equals(ServiceUuids.CONFIG_CHARACTERISTIC)) {
                        DataCallback callback = connection.deviceInfo.getDataCallback();
                        if (callback != null) {
                            Logger.print("zed_WriteCharacteristic 断开连接 2");
                            callback.onWriteResult(false);
                        }
                    } else if (characteristic.getUuid().equals(SensorUuids.SETTING)) {
                        ResultCallback callback = connection.deviceInfo.takePendingCallback();
                        if (callback != null) {
                            Logger.print("zed_WriteCharacteristic 断开连接 3");
                            callback.onResult(false, new DeviceKey(62009, "Failed"));
                        }
                    }
                }
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        // Runs on the main looper. The device must expose both the info and the config services,
        // or the connection fails and is disconnected. Notifications are enabled on the config
        // characteristic, locally and by writing the notify descriptor. Then every info
        // characteristic is read at step 3 under a 5 s timeout.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Logger.log("ConnectService", "onServiceDiscover");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> services = gatt.getServices();
                        if (services != null) {
                            gattManager = BleGattManager.getInstance();
                            // Counts matching services; the count reaches 2 when both UUIDs are
                            // seen.
                            int ok = 0;
                            for (BluetoothGattService service : services) {
                                if (service.getUuid().equals(ServiceUuids.INFO_SERVICE)) {
                                    ok += 1;
                                }
                                if (service.getUuid().equals(ServiceUuids.CONFIG_SERVICE)) {
                                    ok += 1;
                                }
                            }
                            if (ok != 2) {
                                onConnectFailed(gatt.getDevice().getAddress());
                                gattClient.disconnect(gatt.getDevice().getAddress());
                                return;
                            }
                            BluetoothGattService sensorService = gatt.getService(ServiceUuids.CONFIG_SERVICE);
                            BluetoothGattCharacteristic config = sensorService.getCharacteristic(ServiceUuids.CONFIG_CHARACTERISTIC);
                            if (config != null) {
                                Logger.log("ConnectService", "STATE_CONNECTED 5 setCharacteristicNotification");
                                gatt.setCharacteristicNotification(config, true);
                                BluetoothGattDescriptor descriptor = config.getDescriptor(ServiceUuids.NOTIFY_DESCRIPTOR);
                                if (descriptor != null) {
                                    // The descriptor value is set on the local object and also
                                    // passed to the client's writeDescriptor for the device.
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gattClient.writeDescriptor(gatt.getDevice().getAddress(),ServiceUuids.CONFIG_SERVICE,ServiceUuids.CONFIG_CHARACTERISTIC, ServiceUuids.NOTIFY_DESCRIPTOR,BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                }
                                // Without an info service nothing is read and no timeout is
                                // posted, yet the method still returns without failing the
                                // connection.
                                BluetoothGattService sysInfo = gatt.getService(ServiceUuids.INFO_SERVICE);
                                if (sysInfo != null) {
                                    connectStep = 3;
                                    if (connectListener != null)
                                        connectListener.onStateChanged(ConnectState.READINGINFO, null);
                                    mainHandler.postDelayed(readInfoTimeout, 5000);
                                    // One read per info characteristic; the MANUFACTURER, MODEL,
                                    // MAC, HARDWARE, FIRMWARE and ACL replies are stored or parsed
                                    // in onCharacteristicRead.
                                    for (final BluetoothGattCharacteristic charac : sysInfo.getCharacteristics()) {
                                        gattClient.readCharacteristic(gatt.getDevice().getAddress(),ServiceUuids.INFO_SERVICE,charac.getUuid());
                                    }
                                } else {
                                    Logger.log("tag", "sysInfo null");
                                }
                                return;
                            }
                        }
                        // Reached when the service list is null or the config characteristic is
                        // missing. A non-success discovery status skips both this and everything
                        // above.
                        onConnectFailed(gatt.getDevice().getAddress());
                        gattClient.disconnect(gatt.getDevice().getAddress());
                    }
                }
            });
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        // Dispatches reads by UUID: queued-ACL reads, the config characteristic that validates the
        // device, info values stored as properties, the firmware string that picks version and
        // key, FEATURE, and the four per-slot characteristics that build the frame list.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            Logger.print("zed_"+"ReadCharacteristic"+Arrays.toString(characteristic.getValue())
                    + " status " + status + " " + Thread.currentThread().getName());
            if (value != null && value.length > 0) {
                Logger.log(characteristic.getUuid().toString(), ByteUtils.toHex(value));
            }

            // Same queued-ACL path as in onCharacteristicWrite, passing the read bytes to the
            // current queued operation.
            if(characteristic.getUuid().equals(ServiceUuids.QUEUED_CHARACTERISTIC) ) {
                String acl = connection.deviceInfo.properties.get(ServiceUuids.KEY_ACL);

                if (ServiceUuids.ACL_QUEUED.equals( acl )) {
                    gattManager.cancelTimeout();
                    if(status == BluetoothGatt.GATT_SUCCESS) {
                        byte[] data = characteristic.getValue();
                        gattManager.completeCurrent(data);
                    }else {
                        gattManager.failCurrent("read characteristic failed");
                    }
                    gattManager.resumeQueue();
                    return;
                }
            }

            if (characteristic.getUuid().equals(ServiceUuids.CONFIG_CHARACTERISTIC)) {
                try {
                    // The config value is decrypted with the firmware-chosen key. Bytes 0..5 must
                    // be the device MAC, bytes 6..13 become the session key for sendCommand and
                    // for notifications, and bit 0x10 of byte 15 marks a password. A 14- or
                    // 15-byte value throws on sk[15] and ends in the catch, which fails the
                    // connection.
                    byte[] sk = CryptoUtil.decrypt(ServiceUuids.currentKey, characteristic.getValue());
                    if(sk.length>=14) {
                        byte[] ek = Arrays.copyOfRange(sk, 6, 14);

                        String mac = ByteUtils.toHex(sk);
                        // Compares the first 12 hex characters (6 bytes) with the address
                        // lower-cased and stripped of colons; a mismatch fails the connection.
                        if (gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "").equals(mac.substring(0, 12).toLowerCase())) {
                            connection.deviceInfo.copyToBuffer(ek);
                            if ((sk[15] & 0x10) != 0) {
                                passwordRequired = true;
                            } else {
                                passwordRequired = false;
                            }
                            if (connectListener != null)
                                connectListener.onStateChanged(ConnectState.DEVICEVALIDATING, null);
                            // The token write is what moves the flow on; its write callback at
                            // step 4 picks the next step.
                            writeAuthToken(gatt);
                            return;
                        }
                    }
                    onConnectFailed(gatt.getDevice().getAddress());
                    gattClient.disconnect(gatt.getDevice().getAddress());
                } catch (Exception e) {
                    e.printStackTrace();
                    onConnectFailed(gatt.getDevice().getAddress());
                    gattClient.disconnect(gatt.getDevice().getAddress());
                }
            } else if (characteristic.getUuid().equals(ServiceUuids.MANUFACTURER)) {
                // Only the MANUFACTURER reply removes the info timeout; the other info values
                // arrive without touching it.
                mainHandler.removeCallbacks(readInfoTimeout);
                connection.deviceInfo.properties.put(ServiceUuids.KEY_MANUFACTURER, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(ServiceUuids.MODEL)) {
                connection.deviceInfo.properties.put(ServiceUuids.KEY_MODEL, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(ServiceUuids.MAC_ADDRESS)) {
                String macAddress = characteristic.getStringValue(0);
                connection.deviceInfo.properties.put(ServiceUuids.KEY_MAC_ADDRESS, macAddress);
                Logger.log("zedzed"," Mac Address " + macAddress);
            } else if (characteristic.getUuid().equals(ServiceUuids.HARDWARE)) {
                connection.deviceInfo.properties.put(ServiceUuids.KEY_HARDWARE, characteristic.getStringValue(0));


            } else if (characteristic.getUuid().equals(ServiceUuids.FIRMWARE)) {
                String firmware = characteristic.getStringValue(0);

                connection.deviceInfo.properties.put(ServiceUuids.KEY_FIRMWARE, firmware);

                // Takes the first x.y.z group, so "V2.5.3 build" yields 2.5.3. The branches are
                // tried in order: 2.5.3 misses every earlier test and lands on VERSION2_5_X, while
                // 1.2.0 stops at the third (major at most 1, minor below 3) as VERSION0_9_9.
                // Anything left unmatched falls to VERSION2_2_60 with the default key.
                Pattern pattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
                Matcher matcher = pattern.matcher(firmware);
                if (matcher.find()) {
                    String version = matcher.group(0);
                    Logger.log("data", version);
                    String[] ver = version.split("\\.");
                    Logger.log("zedzed"," ConnectServie version：" + ver[0] + ", " + ver[1] + ", " + ver[2]);

                    // Major 0, minor up to 9 and patch up to 7 take the legacy key, as with 0.9.7
                    // or 0.3.2. 0.5.8 fails every test and falls to the final else.
                    if(Integer.parseInt(ver[0]) == 0 && Integer.parseInt(ver[1]) <=9 && Integer.parseInt(ver[2]) <= 7) {
                        firmwareVersion = FirmwareVersion.VERSIONBASE;
                        ServiceUuids.currentKey = ServiceUuids.legacyKey;
                    }else if(Integer.parseInt(ver[0]) == 0 && Integer.parseInt(ver[1]) == 9 && Integer.parseInt(ver[2]) == 8) {
                        firmwareVersion = FirmwareVersion.VERSION0_9_8;
                        ServiceUuids.currentKey = ServiceUuids.defaultKey;
                    }else if(Integer.parseInt(ver[0]) <= 1 && Integer.parseInt(ver[1]) < 3  ) {
                        firmwareVersion = FirmwareVersion.VERSION0_9_9;
                        ServiceUuids.currentKey = ServiceUuids.defaultKey;
                    }else if(Integer.parseInt(ver[0]) == 1 && Integer.parseInt(ver[1]) <= 99  ) {
                        firmwareVersion = FirmwareVersion.VERSION2_2_60;
                        ServiceUuids.currentKey = ServiceUuids.defaultKey;
                    }else if(Integer.parseInt(ver[0]) == 2 && Integer.parseInt(ver[1]) <= 2 && Integer.parseInt(ver[2]) < 60) {
                        firmwareVersion = FirmwareVersion.VERSION2_0_0;
                        ServiceUuids.currentKey = ServiceUuids.defaultKey;
                    }else if(Integer.parseInt(ver[0]) == 2 && Integer.parseInt(ver[1]) == 4  && Integer.parseInt(ver[2]) >= 1) {
                        firmwareVersion = FirmwareVersion.VERSION2_NEW;
                        ServiceUuids.currentKey = ServiceUuids.defaultKey;
                    }else if(Integer.parseInt(ver[0]) == 2 && Integer.parseInt(ver[1]) == 5  ) {
                        firmwareVersion = FirmwareVersion.VERSION2_5_X;
                        ServiceUuids.currentKey = ServiceUuids.defaultKey;
                    }
                    else {
                        firmwareVersion = FirmwareVersion.VERSION2_2_60;
                        ServiceUuids.currentKey = ServiceUuids.defaultKey;
                    }
                } else {
                    // With no x.y.z in the string, the device is treated as base firmware with the
                    // legacy key.
                    firmwareVersion = FirmwareVersion.VERSIONBASE;
                    ServiceUuids.currentKey = ServiceUuids.legacyKey;
                }
                Logger.log("zedzed", "mVersion：" + firmwareVersion.getValue());
                // The validation timeout is posted before the config read. Step 4 is set inside
                // the posted Runnable, just before that read is issued.
                mainHandler.postDelayed(validateTimeout, 10000);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectStep = 4;
                        gattClient.readCharacteristic(gatt.getDevice().getAddress(),ServiceUuids.CONFIG_SERVICE,ServiceUuids.CONFIG_CHARACTERISTIC);
                    }
                });
            } else if (characteristic.getUuid().equals(ServiceUuids.ACL)) {
                // The ACL string decides whether reads and writes on the queued characteristic go
                // to gattManager.
                String acl = characteristic.getStringValue(0);
                connection.deviceInfo.properties.put(ServiceUuids.KEY_ACL, acl);
            } else if (characteristic.getUuid().equals(SensorUuids.FEATURE)) {


                mainHandler.removeCallbacks(readFeatureTimeout);


                // Combines the flags gathered so far (password, connectable, version) with the raw
                // feature bytes into a new SensorInfo, replacing the bundle's previous one. Its
                // slot count and frame types drive the slot reads, the frame filter and the
                // trigger reads.
                SensorInfo sensorInfo = new SensorInfo();
                sensorInfo.setPasswordRequired(passwordRequired);
                sensorInfo.setConnectable(connectable?ConnectableMode.CONNECTABLE_YES:ConnectableMode.CONNECTABLE_NO);
                sensorInfo.setVersion(firmwareVersion);
                sensorInfo.setFeature(characteristic.getValue());

                connection.deviceInfo.sensorInfo = sensorInfo;

                // The frame-read command goes out before the slot reads are queued; its 0x1c
                // replies fill the trigger list checked after the last slot.
                readFrames();

                if (connectListener != null)
                    connectListener.onStateChanged(ConnectState.READINGFRAMES, null);
                connectStep = 9;
                mainHandler.postDelayed(readFramesTimeout, 10000);
                readSlots(gatt);
            } else if (characteristic.getUuid().equals(SensorUuids.SLOT_DATA)) {
                // Each slot read is stored under the index from the last SLOT_INDEX write: entry 0
                // data, 1 extra, 2 state, 3 type.
                slotFrames[slotIndex][0] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(SensorUuids.SLOT_EXTRA)) {
                slotFrames[slotIndex][1] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(SensorUuids.SLOT_STATE)) {
                slotFrames[slotIndex][2] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(SensorUuids.SLOT_TYPE)) {
                // Type is the last of the four reads per slot, so receiving it for the last index
                // marks the slot reads as complete.
                slotFrames[slotIndex][3] = characteristic.getValue();

                slotCount = connection.deviceInfo.sensorInfo.getSlotCount();
                Logger.print("ConnectService  mSlotAtitude " + slotCount + " mCurSlot " + slotIndex);
                if (slotIndex == slotCount - 1) {
                    // The frame list is built only at step 9, so a late type read after a timeout
                    // or step change builds nothing.
                    if (connectStep == 9) {
                        mainHandler.removeCallbacks(readFramesTimeout);
                        ArrayList<Frame> items = new ArrayList<>();
                        for (int i = 0; i < slotCount; i++) {
                            byte[][] array = slotFrames[i];
                            // The tag bytes give the frame type. A type absent from the feature's
                            // frame types, or a state value of 0, turns the slot into
                            // FrameUnknown, which is listed as a plain Frame of type FrameNone.
                            byte[] tag = array[3];
                            FrameType frameTypeValue = FrameBuilder.frameTypeOf(tag);
                            Logger.print("frameTypeValue " + frameTypeValue.getValue());
                            if (!connection.deviceInfo.sensorInfo.getFrameTypes().contains(frameTypeValue)) {
                                frameTypeValue = FrameType.FrameUnknown;
                            }
                            if (ByteUtils.toNumber(array[2]) == 0) {
                                frameTypeValue = FrameType.FrameUnknown;
                            }
                            Frame item = null;
                            switch (frameTypeValue) {
                                case FrameiBeacon: {
                                    item = new IBeaconFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }
                                case FrameUID: {
                                    item = new UidFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }
                                // LineBeacon frames are added here and flagged so that the
                                // LineBeacon key reads follow once the list is built.
                                case FrameLineBeacon: {
                                    item = new LineBeaconFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    items.add(item);
                                    hasLineBeacon = true;
                                    continue;
                                }

                                case FrameTamperProof: {
                                    item = new TamperFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }

                                case FrameURL: {
                                    item = new UrlFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }
                                case FrameTLM: {
                                    item = new TelemetryFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }
                                case FrameDeviceInfo: {
                                    item = new DeviceInfoFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }

                                case FrameHTSensor:
                                    item = new HtSensorFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                case FrameAccSensor:
                                    item = new AccSensorFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;

                                case FrameLightSensor:
                                    item = new LightSensorFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                case FrameForceSensor:
                                    item = new ForceSensorFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;

                                case FramePIRSensor:
                                    item = new PirSensorFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                case FramePhotoresistance:
                                    item = new PhotoresistanceFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                case FrameTVOCSensor:
                                    item = new TvocFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                case FrameTempSensor:
                                    item = new TemperatureFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                case FrameSixAxis:
                                    item = new SixAxisFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;

                                case FrameMAG:
                                    item = new MagnetometerFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;

                                case FrameAP: {
                                    item = new ApFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }

                                case FrameVibration: {
                                    item = new VibrationFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }

                                case FrameUnknown: {
                                    item = new Frame();
                                    item.setIndex(i);
                                    item.setType(FrameType.FrameNone);
                                    break;
                                }
                                case FrameAltBeacon: {
                                    item = new AltBeaconFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }
                                case FrameLeakage: {
                                    item = new LeakageFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }
                                case FrameGInfo: {
                                    item = new GInfoFrame();
                                    item.setIndex(i);
                                    item.parseBody(array);
                                    break;
                                }
                                // Types with no case are left out of the list entirely, unlike
                                // FrameUnknown, which keeps a placeholder entry.
                                default:
                                    continue;
                            }
                            items.add(item);
                        }
                        // The list keeps slot order, and each frame's index is its slot; the
                        // broadcast-rate reply later uses that index to pick its bit.
                        connection.deviceInfo.items = items;
                        // The LineBeacon reads are started and the flag is cleared before the
                        // trigger check, so the two reads can run side by side.
                        if (hasLineBeacon) {
                            readLineBeaconSlots();
                            hasLineBeacon = false;
                            Logger.print("readLineBeaconSlotData()");
                        }
                        // Trigger info
                        if(firmwareVersion.getValue() >= 4 && connection.deviceInfo.sensorInfo.triggers.size() > 0 ) {
                            if (connectListener != null)
                                connectListener.onStateChanged(ConnectState.READINGTRIGGERS, null);
                            connectStep = 10;
                            mainHandler.postDelayed(readTriggersTimeout, 5000);
                            Logger.print("读取触发器 readTriggers()");
                            readTriggers();
                            return;
                        }
                        if (connectListener != null)
                            connectListener.onStateChanged(ConnectState.COMPLETED, null);
                        connectStep = 13;
                        Logger.print("state_completed");
                    }
                }
            }
        }
    };

}
