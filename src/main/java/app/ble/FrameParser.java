/*
 * Turns one raw BLE advertisement into typed sensor frames and keeps the latest readings for a
 * device. parseFrame classifies the bytes with FrameBuilder.getFrameType, converts them to JSON
 * with ByteUtils.toJson, extracts the service data, local name and manufacturer data, and builds
 * the frame class for that type. AltBeacon, UID, Info, URL and iBeacon frames go into
 * pendingFrames, where the first copy is kept and later matching ones are dropped. Most other
 * types go into frameMap, one entry per type code, replaced by each new frame. Many branches also
 * overwrite sensorValue or deviceName, and getFrames merges both stores.
 */
package app.ble;

import android.text.TextUtils;

import app.sensor.AccSensorFrame;
import app.sensor.AltBeaconFrame;
import app.sensor.ApFrame;
import app.sensor.DeviceInfoFrame;
import app.sensor.ForceSensorFrame;
import app.sensor.Frame;
import app.sensor.GInfoFrame;
import app.sensor.HtSensorFrame;
import app.sensor.IBeaconFrame;
import app.sensor.InfoFrame;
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

import model.FrameType;
import util.ByteUtils;
import util.FrameBuilder;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrameParser {
    private boolean valid;
    private long timestamp;
    private String address;
    /**
     * Stays Unnamed until an Info or DeviceInfo frame supplies a name; an Info frame without a
     * local name sets it to null.
     */
    private String deviceName="Unnamed";
    private int batteryLevel;
    private int sensorValue;
    /**
     * Reused as the return value of getFrames.
     */
    private ArrayList<Frame> frameList = new ArrayList<Frame>();
    /**
     * Guarded by synchronizing on the list itself, in both parseFrame and getFrames.
     */
    private ArrayList<Frame> pendingFrames = new ArrayList<>();
    /**
     * Keyed by FrameType code, so each type keeps only its most recent frame. Because it is
     * concurrent, getFrames reads it without a lock.
     */
    private ConcurrentHashMap<Integer, Frame> frameMap  = new ConcurrentHashMap<>();

    /**
     * Reads hex characters 4 to 7 as a voltage and maps it piecewise-linearly onto 0 to 100 with
     * integer division. The segments meet at 2900 giving 42, 2740 giving 18, 2440 giving 6 and
     * 2100 giving 0. Example: 2950 gives 100 - 58*50/100 = 71, and 2800 gives 42 - 2400/160 = 27.
     * Input shorter than 8 characters, or a voltage of 2100 or less, gives 0; a non-hex substring
     * throws NumberFormatException.
     */
    private int voltageToPercent(String data) {
        int percent = 0;
        if (data.length()>=8) {
            int voltage = Integer.parseInt(data.substring(4, 8), 16);
            if (voltage >= 3000) {
                percent = 100;
            } else if (voltage > 2900) {
                percent = 100 - 58 * (3000 - voltage) / 100;
            } else if (voltage > 2740) {
                percent = 42 - 24 * (2900 - voltage) / 160;
            } else if (voltage > 2440) {
                percent = 18 - 12 * (2740 - voltage) / 300;
            } else if (voltage > 2100) {
                percent = 6 - 6 * (2440 - voltage) / 340;
            }
        }
        return percent;
    }


    /**
     * Empty hook for subclasses; parseFrame does not call it.
     */
    protected void onDataParsed(int sensorData) {
    }

    protected void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    protected void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    protected void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Returns false only for a UID frame whose service data is empty or shorter than 40
     * characters. Every other path returns true, unknown types included, even when a duplicate
     * frame was dropped.
     */
    public boolean parseFrame(byte[] scanFrame) {
        FrameType frameType;
        frameType = FrameBuilder.getFrameType(scanFrame);
        JSONObject scanObj = ByteUtils.toJson(scanFrame);
        // Each stays null when its key is missing from the JSON, and the branches below pass them
        // to parseText as they are.
        String eddystoneData = null;
        String deviceId = null;
        String mfgData = null;

        // the local name is only read when service data is present
        try {
            eddystoneData = scanObj.getString("serviceData");
            deviceId = scanObj.getString("localName");
        } catch (JSONException ignore) {
        }

        try {
            mfgData = scanObj.getString("manufacturerData");
        }  catch (JSONException ignore) {
        }

        // Set when serviceUUIDs lists F1FF and the service data is exactly 44 characters; only the
        // iBeacon branch reads it.
        boolean legacyBeacon=false;
        try {
            JSONArray uuidArray = scanObj.getJSONArray("serviceUUIDs");
            for(int i=0;i<uuidArray.length();i++){
                String uuid =uuidArray.getString(i);
                if ("F1FF".equals(uuid)) {
                    if (eddystoneData != null) {
                        if (eddystoneData.length()==44) {
                            legacyBeacon = true;
                        }
                    }
                }
            }
        }  catch (JSONException ignore) {
        }

        switch (frameType) {
            case FrameAltBeacon:{
                synchronized (pendingFrames) {
                    AltBeaconFrame frame = new AltBeaconFrame();
                    frame.parseText(mfgData);
                    // sensorValue changes before the duplicate check, so a repeated AltBeacon
                    // frame still updates it.
                    this.sensorValue = frame.getRefRssi();
                    // matches decides what counts as a duplicate; the stored copy wins and the new
                    // frame is discarded.
                    for(Frame f:pendingFrames) {
                        if(f.matches(frame)){
                            return true;
                        }
                    }
                    pendingFrames.add(frame);
                    return true;
                }
            }

            case FrameAP:{
                ApFrame frame = new ApFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getMajorVersion();
                this.frameMap.put(frameType.getCode(),frame);
                return true;
            }
            case FrameUID:{
                // Too little service data rejects the frame before any object is built or stored.
                if (TextUtils.isEmpty(eddystoneData)||eddystoneData.length()<40){
                    return false;
                }
                synchronized (pendingFrames) {
                    UidFrame frame = new UidFrame();
                    frame.parseText(eddystoneData);
                    for (Frame f : pendingFrames) {
                        if (f.matches(frame)) {
                            return true;
                        }
                    }
                    pendingFrames.add(frame);
                    return true;
                }
            }

            case FrameAccSensor: {
                AccSensorFrame frame = new AccSensorFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getSensorId();
                this.frameMap.put(frameType.getCode(),frame);
                return true;
            }

            case FrameGInfo: {
                GInfoFrame gInfoFrame = new GInfoFrame();
                try {
                    JSONArray uuidArray = scanObj.getJSONArray("serviceUUIDs");
                    // The first service UUID, hex-decoded and byte-reversed, becomes the frame's
                    // name.
                    String gInfoUUID = (String) uuidArray.get(0);
                    if (!TextUtils.isEmpty(gInfoUUID)) {
                        byte[] uuidBytes = ByteUtils.hexToBytes(gInfoUUID);
                        ByteUtils.reverse(uuidBytes);
                        String name = ByteUtils.bytesToString(uuidBytes);
                        gInfoFrame.setName(name);
                    }
                    gInfoFrame.parseText(mfgData);
                    this.frameMap.put(frameType.getCode(), gInfoFrame);
                    return true;
                }  catch (Exception e) {
                    e.printStackTrace();
                    return true;
                }
            }
            case FrameHTSensor: {
                HtSensorFrame frame = new HtSensorFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getSensorId();
                this.frameMap.put(frameType.getCode(),frame);
                return true;
            }
            case FrameInfo:{
                synchronized (pendingFrames) {
                    InfoFrame frame = new InfoFrame();
                    frame.setDeviceId(deviceId);
                    // The name is replaced even when the frame turns out to be a duplicate, while
                    // the battery percentage is computed only for a new frame.
                    this.deviceName=deviceId;
                    frame.parseText(eddystoneData);
                    for (Frame f : pendingFrames) {
                        if (f.matches(frame)) {
                            return true;
                        }
                    }
                    this.sensorValue = voltageToPercent(eddystoneData);
                    pendingFrames.add(frame);
                    return true;
                }
            }

            case FrameLightSensor:{
                LightSensorFrame frame = new LightSensorFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getSensorId();
                this.frameMap.put(frameType.getCode(),frame);
                return true;
            }
            case FramePIRSensor:{
                PirSensorFrame frame = new PirSensorFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getState();
                this.frameMap.put(frameType.getCode(),frame);
                return true;
            }
           case FrameLineBeacon:{
                LineBeaconFrame frame = new LineBeaconFrame();
                frame.parseText(eddystoneData);
               this.frameMap.put(frameType.getCode(),frame);
               return true;
            }
            case FrameURL:{
                synchronized (pendingFrames) {
                    UrlFrame frame = new UrlFrame();
                    frame.parseText(eddystoneData);
                    for (Frame f : pendingFrames) {
                        if (f.matches(frame)) {
                            return true;
                        }
                    }
                    pendingFrames.add(frame);
                    return true;
                }
            }

            // Branches like this one leave sensorValue as the previous frame set it.
            case FrameTLM:{
                TelemetryFrame frame = new TelemetryFrame();
                frame.parseText(eddystoneData);
                this.frameMap.put(frameType.getCode(),frame);
                return true;
            }
            case FrameForceSensor:{
                ForceSensorFrame frame = new ForceSensorFrame();
                frame.parseText(eddystoneData);
                this.frameMap.put(frameType.getCode(), frame);
                return true;
            }
            case FrameDeviceInfo:{
                DeviceInfoFrame frame = new DeviceInfoFrame();
                frame.parseText(eddystoneData);
                // This frame is kept in neither collection; only deviceName and sensorValue retain
                // its content.
                this.deviceName = frame.deviceName;
                this.sensorValue = frame.productType;
                return true;

            }
            case FrameLeakage: {
                LeakageFrame frame = new LeakageFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getLeakageState();
                this.frameMap.put(frameType.getCode(), frame);
                return true;
            }
            case FrameSixAxis: {
                SixAxisFrame frame = new SixAxisFrame();
                frame.parseText(eddystoneData);
                this.frameMap.put(frameType.getCode(), frame);
                return true;
            }
            case FrameTempSensor: {
                TemperatureFrame frame = new TemperatureFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getSensorId();
                this.frameMap.put(frameType.getCode(), frame);
                return true;
            }
            case FrameVibration:{
                VibrationFrame frame = new VibrationFrame();
                frame.parseText(eddystoneData);
                this.sensorValue=frame.getIntensity();
                this.frameMap.put(frameType.getCode(), frame);
                return true;
            }
            case FrameTVOCSensor:{
                TvocFrame frame = new TvocFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getTvoc();
                this.frameMap.put(frameType.getCode(), frame);
                return true;
            }
            case FramePhotoresistance:{
                PhotoresistanceFrame frame = new PhotoresistanceFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getLevel();
                this.frameMap.put(frameType.getCode(), frame);
                return true;
            }
            case FrameMAG: {
                MagnetometerFrame frame = new MagnetometerFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getSensorId();
                this.frameMap.put(frameType.getCode(), frame);
                return true;
            }
            case FrameTamperProof: {
                TamperFrame frame = new TamperFrame();
                frame.parseText(eddystoneData);
                this.sensorValue = frame.getTamperState();
                this.frameMap.put(frameType.getCode(), frame);
                return true;
            }
            case FrameiBeacon:{
                synchronized (pendingFrames) {
                    IBeaconFrame frame = new IBeaconFrame();
                    // The legacy layout carries the whole beacon in service data, and the last two
                    // hex characters, from index 42, become sensorValue. Otherwise the frame is
                    // parsed from manufacturer data.
                    if (legacyBeacon) {
                        frame.setLegacy(true);
                        this.sensorValue = Integer.parseInt(eddystoneData.substring(42), 16);
                        frame.parseText(eddystoneData);
                    } else {
                        frame.setLegacy(false);
                        frame.parseText(mfgData);
                    }
                    for (Frame f : pendingFrames) {
                        if (f.matches(frame)) {
                            return true;
                        }
                    }
                    pendingFrames.add(frame);
                    return true;
                }
            }

            // Unhandled types are accepted without storing anything.
            default:
                return true;
        }
    }

    /**
     * Clears and refills the same list on every call, so a list returned earlier changes too.
     * Pending frames come first, then the per-type frames in the map's order, which is unspecified.
     */
    public  ArrayList<Frame> getFrames() {
        frameList.clear();
        synchronized (pendingFrames) {
            frameList.addAll(pendingFrames);
        }
        frameList.addAll(frameMap.values());
        return frameList;
    }

    public int getSensorValue() {
        return sensorValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

}
