/*
 * Feeds advertisement packets built with StandInBeacon's helpers into FrameParser.parseFrame. It
 * checks which frames and values are kept: an identical frame once, a per-type frame replaced by
 * the newest, and a legacy iBeacon read from FFF1 service data.
 */
package app.ble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.sensor.Frame;
import app.sensor.HtSensorFrame;
import app.sensor.IBeaconFrame;

import static device.StandInBeacon.name;
import static device.StandInBeacon.packet;
import static device.StandInBeacon.serviceData;
import static device.StandInBeacon.serviceUuid;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FrameParserTest {
    private final FrameParser parser = new FrameParser();

    @Test
    public void repeatedFrameIsKeptOnce() {
        byte[] uid = packet(serviceData(0xFEAA, "00EE0102030405060708090A0B0C0D0E0F100000"));
        parser.parseFrame(uid);
        parser.parseFrame(uid);
        assertEquals(1, parser.getFrames().size());
    }

    @Test
    public void perTypeFrameIsReplacedByTheLatest() {
        parser.parseFrame(packet(serviceData(0xFFF2, "A20001194032800000")));
        // Same HT frame with sensor id 02 instead of 01, so only the newer one remains.
        parser.parseFrame(packet(serviceData(0xFFF2, "A20002194032800000")));
        List<Frame> frames = parser.getFrames();
        assertEquals(1, frames.size());
        assertEquals(2, ((HtSensorFrame) frames.get(0)).getSensorId());
    }

    @Test
    public void legacyIBeaconIsReadFromServiceData() {
        // With its UUID the service data is 44 hex characters, the legacy iBeacon length. The UUID
        // string is F1FF plus the first 14 data bytes, major 000A = 10, minor 000B = 11, and the
        // last byte 0x3C is the sensor value.
        parser.parseFrame(packet(serviceUuid(0xFFF1), serviceData(0xFFF1, "6DB5DFFB48D2B060D0F5A71096E0000A000BC53C")));
        IBeaconFrame frame = (IBeaconFrame) parser.getFrames().get(0);
        assertEquals("F1FF6DB5-DFFB-48D2-B060-D0F5A71096E0", frame.getUuid());
        assertEquals(10, frame.getMajor());
        assertEquals(11, frame.getMinor());
        assertEquals(0x3C, parser.getSensorValue());
    }

    @Test
    public void infoFrameGivesNameAndBatteryPercent() {
        parser.parseFrame(packet(name("Sensor-2"), serviceData(0xFFF1, "0B86000100020000000000000000")));
        assertEquals("Sensor-2", parser.getDeviceName());
        assertEquals(71, parser.getSensorValue());
    }
}
