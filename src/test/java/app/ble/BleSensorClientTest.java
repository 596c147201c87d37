/*
 * Checks how BleSensorClient turns 16-byte reply frames into listener events and callback results.
 * Some tests connect through BeaconConnection and send commands with sendCommand; the rest feed
 * frames straight to getDataCallback().onData. A frame is 0x01, a length byte equal to 1 plus the
 * payload length, the command, then the payload. result() records each callback as its name, its
 * success and, on failure, the error's getTimeMillis value, so the order of results shows which
 * reply reached which callback.
 */
package app.ble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import beacon.key.DeviceKey;
import callback.DataListener;
import callback.ResultCallback;
import device.StandInBeacon;
import event.PressureEvent;
import event.ResultEvent;
import event.SixAxisEvent;
import event.TemperatureEvent;
import event.TimeSlotEvent;
import model.KeyType;
import util.ByteUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BleSensorClientTest {
    private final List<ResultEvent> events = new ArrayList<>();
    private final DataListener listener = events::add;
    private final List<String> results = new ArrayList<>();
    private final BleSensorClient client = new BleSensorClient();

    private ResultCallback result(String name) {
        return (success, error) -> results.add(name + " " + success + (error == null ? "" : " " + error.getTimeMillis()));
    }

    /** A reply frame: the hex, zero padded to 16 bytes. */
    private static byte[] frame(String hex) {
        return Arrays.copyOf(ByteUtils.hexToBytes(hex), 16);
    }

    @Test
    public void historyRecordsReachTheListener() {
        StandInBeacon beacon = ConnectServiceTest.sensorBeacon("2.4.1");
        beacon.addRecord(100, 25.5, 50.25);
        beacon.addRecord(200, -128.0, 40);
        beacon.addRecord(300, -2.75, 60);
        BeaconConnection connection = new BeaconConnection();
        BleSensorClient connected = connection.connect(beacon);

        connected.startSession(listener);
        // Command 0x0C with payload 00 is the request this test expects to bring the stored
        // records back; startSession routes them to the listener.
        connection.service.sendCommand(ByteUtils.buildCommand((byte) 0x0C, new byte[]{0x00}));
        BeaconConnection.run(Duration.ofSeconds(1));

        assertEquals(3, events.size());
        TemperatureEvent first = (TemperatureEvent) events.get(0);
        assertEquals(100, first.getTime());
        assertEquals(25.5f, first.getTemperature(), 0);
        assertEquals(50.25f, first.getHumidity(), 0);
        // The -128.0 record gives no event of its own. The second event carries the third record's
        // -2.75, and the third entry is null.
        assertEquals(-2.75f, ((TemperatureEvent) events.get(1)).getTemperature(), 0);
        assertNull(events.get(2));
    }

    @Test
    public void repliesReachTheirCallbacks() {
        StandInBeacon beacon = ConnectServiceTest.sensorBeacon("2.4.1");
        BeaconConnection connection = new BeaconConnection();
        BleSensorClient connected = connection.connect(beacon);

        connected.setStatusCallback((success, error) -> results.add("status " + success));
        connection.service.sendCommand(ByteUtils.buildCommand((byte) 0x17, new byte[]{0x00}));
        connected.getCommands().getNamedHandlers().put(KeyType.HWIDAndVendorKey, result("keys"));
        // Payload 00, five bytes A1 to A5, then four bytes B1 to B4. The beacon is expected to
        // keep the five bytes as its hwid, and the handler named HWIDAndVendorKey receives the
        // reply.
        connection.service.sendCommand(ByteUtils.buildCommand((byte) 0x29, ByteUtils.hexToBytes("00A1A2A3A4A5B1B2B3B4")));
        connected.addCallback(result("unanswered"), false);
        // Command 0x14 goes unanswered, so after the 6-second run its callback fails with 62008.
        connection.service.sendCommand(ByteUtils.buildCommand((byte) 0x14, new byte[]{0x00}));
        BeaconConnection.run(Duration.ofSeconds(6));
        connected.addCallback(result("power off"), false);
        connection.service.sendCommand(ByteUtils.buildCommand((byte) 0x1B, new byte[]{0x00}));
        BeaconConnection.run(Duration.ofSeconds(1));

        assertEquals(Arrays.asList("status true", "keys true", "unanswered false 62008", "power off true"), results);
        assertEquals("A1A2A3A4A5", beacon.hwid);
    }

    @Test
    public void resultRepliesTakeCallbacksInOrder() {
        client.addCallback(result("first"), false);
        client.addCallback(result("second"), false);
        // Payload 00 reports success, and the nonzero byte in the next frame fails with 62009.
        // Queued callbacks are taken in the order they were added, whatever the command byte.
        client.getDataCallback().onData(frame("01021500"));
        client.getDataCallback().onData(frame("01021501"));
        client.setStatusCallback((success, error) -> results.add("status " + success));
        // Command 0x17 goes to the status callback, not the queue, so "third" still takes the
        // later 0x41 reply.
        client.getDataCallback().onData(frame("01021701"));
        client.addCallback(result("third"), false);
        client.getDataCallback().onData(frame("01024100"));
        BeaconConnection.run(Duration.ofSeconds(6));

        assertEquals(Arrays.asList("first true", "second false 62009", "status false", "third true"), results);
    }

    @Test
    public void unansweredQueriesTimeOut() {
        // Nothing answers either wait, so after 6 seconds the event reports failure and the
        // callback gets 62008.
        client.awaitEvent(listener, false);
        client.addCallback(result("alarm"), true);
        BeaconConnection.run(Duration.ofSeconds(6));

        assertFalse(events.get(0).isSuccess());
        assertEquals(Arrays.asList("alarm false 62008"), results);
    }

    @Test
    public void sixAxisAnglesAreInRadians() {
        client.startSession(listener);
        // After 0x2A and one unchecked byte, 00000064 is time 100. 0x5A is roll 90, and 0xD3 read
        // as a signed byte is pitch -45, each expected as degrees divided by 57.3.
        client.getDataCallback().onData(frame("010C2ADE000000645A00D30000000000"));

        SixAxisEvent event = (SixAxisEvent) events.get(0);
        assertEquals(100, event.getTime());
        assertEquals(90 / 57.3, event.getRoll(), 1e-9);
        assertEquals(-45 / 57.3, event.getPitch(), 1e-9);
    }

    @Test
    public void pressureAddsItsFraction() {
        client.startSession(listener);
        // Length 09 covers 0x30 and eight payload bytes: time 00000064, then 0x03F2 = 1010 and the
        // fraction byte 0x80, together 1010.5.
        client.getDataCallback().onData(frame("0109300000006403F28000"));

        assertEquals(1010.5, ((PressureEvent) events.get(0)).getPressure(), 0);
    }

    @Test
    public void timeSlotIsInHoursAndMinutes() {
        client.awaitEvent(listener, false);
        // After the 0x01 byte, 00007788 = 30600 seconds = 8 h 30 min, and 0000B34C = 45900 seconds
        // = 12 h 45 min.
        client.getDataCallback().onData(frame("010A3C01000077880000B34C"));

        TimeSlotEvent slot = (TimeSlotEvent) events.get(0);
        assertEquals(8, slot.getStartHour());
        assertEquals(30, slot.getStartMinute());
        assertEquals(12, slot.getEndHour());
        assertEquals(45, slot.getEndMinute());
    }

    @Test
    public void countKeepsItsHighByte() {
        // Command 0x19 carries 012C = 300; without the high byte 0x01 it would be 0x2C = 44. The
        // value is read back from the platform log under the tag count.
        client.getDataCallback().onData(frame("010319012C"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("count");
        assertEquals("300", logs.get(logs.size() - 1).msg);
    }
}
