/*
 * Pairs a new FrameParser with a new BleSensorClient, both created on construction and exposed as
 * public fields.
 */
package app.ble;

public class DeviceBundle {
    public BleSensorClient deviceInfo;
    public FrameParser frameParser;


    public DeviceBundle() {
        frameParser=new FrameParser();
        deviceInfo=new BleSensorClient();
    }

}
