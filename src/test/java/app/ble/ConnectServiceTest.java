/*
 * Runs ConnectService's connect flow against StandInBeacon set up in different ways, checking the
 * states, errors and read data that BeaconConnection records. sensorBeacon builds a three-slot
 * beacon that BleSensorClientTest also uses. The tests cover a full read of slots, firmware and
 * triggers, and firmware strings that select older or newer reading steps. They also cover
 * failures from a config value bound to another MAC, a missing config service and a wrong
 * password, plus step timeouts, one of them cut short by a lost connection.
 */
package app.ble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

import app.sensor.IBeaconFrame;
import app.sensor.UidFrame;
import config.ServiceUuids;
import device.StandInBeacon;
import event.DataEvent;
import model.ConnectState;
import model.FirmwareVersion;
import model.FrameType;
import model.TriggerSource;
import store.LineBeaconStore;
import util.ByteUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectServiceTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * JUnit builds a new test object for each test, so each test binds its own service and starts
     * with empty state and error lists.
     */
    private final BeaconConnection connection = new BeaconConnection();

    /** Slots: iBeacon, UID, and an HT sensor whose trigger is temperature above 30. */
    static StandInBeacon sensorBeacon(String firmware) {
        StandInBeacon beacon = new StandInBeacon(ADDRESS);
        beacon.firmware = firmware;
        beacon.frameTypes = new int[]{0x50, 0x00, 0xA2};
        beacon.triggerTypes = new int[]{1, 14};
        // Type 0x50, 00, a 16-byte UUID, major 0001, minor 0002, then C5 and 00.
        beacon.addSlot(ByteUtils.hexToBytes("5000E2C56DB5DFFB48D2B060D0F5A71096E000010002C500"));
        // Type 0x00 and EE, then a 10-byte namespace 01 to 0A and a 6-byte instance 0B to 10.
        beacon.addSlot(ByteUtils.hexToBytes("00EE0102030405060708090A0B0C0D0E0F10"));
        StandInBeacon.Slot ht = beacon.addSlot((byte) 0xA2, (byte) 0x00);
        ht.trigger = 1;
        ht.condition = 30;
        ht.duration = 300;
        ht.power = -4;
        ht.flag = true;
        return beacon;
    }

    @Test
    public void connectReadsTheSlots() {
        BleSensorClient client = connection.connect(sensorBeacon("2.4.1"));

        assertEquals(ConnectState.COMPLETED, connection.lastState());
        assertEquals("2.4.1", client.properties.get(ServiceUuids.KEY_FIRMWARE));
        assertEquals(3, client.items.size());
        assertEquals(1, ((IBeaconFrame) client.items.get(0)).getMajor());
        assertEquals("0102030405060708090A", ((UidFrame) client.items.get(1)).getNamespaceId());
        assertEquals(FrameType.FrameHTSensor, client.items.get(2).getType());
        assertEquals(1000, client.items.get(2).payloadValue);
        assertEquals(Arrays.asList(TriggerSource.PIR_DETECT, TriggerSource.TEMPERATURE_ABOVE_ALARM), client.sensorInfo.triggers);
        // eventQueue is indexed by slot, so entry 2 is the HT slot's trigger carrying the values
        // set in sensorBeacon.
        DataEvent trigger = client.eventQueue.get(2);
        assertEquals(TriggerSource.TEMPERATURE_ABOVE_ALARM, trigger.getTriggerSource());
        assertEquals(30, trigger.getCondition());
        assertEquals(300, trigger.getDuration());
        assertEquals(-4, trigger.getPower());
        assertTrue(trigger.isFlag());
    }

    @Test
    public void baseFirmwareValidatesWithTheLegacyKey() {
        StandInBeacon beacon = sensorBeacon("0.9.7");
        // Firmware 0.9.7 needs the legacy key. The connect is expected to switch
        // ServiceUuids.currentKey to it and to skip the trigger-reading state.
        beacon.key = ServiceUuids.legacyKey;
        BleSensorClient client = connection.connect(beacon);

        assertEquals(ConnectState.COMPLETED, connection.lastState());
        assertEquals(FirmwareVersion.VERSIONBASE, client.sensorInfo.getVersion());
        assertArrayEquals(ServiceUuids.legacyKey, ServiceUuids.currentKey);
        assertFalse(connection.states.contains(ConnectState.READINGTRIGGERS));
    }

    @Test
    public void triggerDurationIsReadOnlyAboveVersion4() {
        BleSensorClient client = connection.connect(sensorBeacon("2.1.10"));

        assertEquals(FirmwareVersion.VERSION2_0_0, client.sensorInfo.getVersion());
        // On 2.1.10, mapped to VERSION2_0_0, the condition is read, but duration and flag keep 0
        // and false although the beacon holds 300 and true.
        DataEvent trigger = client.eventQueue.get(2);
        assertEquals(30, trigger.getCondition());
        assertEquals(0, trigger.getDuration());
        assertFalse(trigger.isFlag());
    }

    @Test
    public void version25ReadsRatesSensorsAndLineBeaconKeys() {
        StandInBeacon beacon = new StandInBeacon(ADDRESS);
        // A V prefix and an -rc suffix must still parse as 2.5, which adds the reading of rates,
        // sensors and LineBeacon keys.
        beacon.firmware = "V2.5.3-rc";
        beacon.frameTypes = new int[]{0x52, 0xA5};
        beacon.triggerTypes = new int[]{14, 17};
        // Expected rates follow the bits of 0b10 from the low end, so slot 0 gets 0 and slot 1
        // gets 1.
        beacon.rateMode = 0b10;
        beacon.addSlot(ByteUtils.hexToBytes("5200010203040500"));
        beacon.addSlot((byte) 0xA5, (byte) 0x00).trigger = 14;
        BleSensorClient client = connection.connect(beacon);

        assertEquals(ConnectState.COMPLETED, connection.lastState());
        assertTrue(connection.states.contains(ConnectState.READINGSENSORS));
        assertEquals(FrameType.FrameLineBeacon, client.items.get(0).getType());
        assertEquals(0, client.items.get(0).rate);
        assertEquals(1, client.items.get(1).rate);
        assertEquals(Arrays.asList(TriggerSource.VIBRATION_DETECT, TriggerSource.PIR_DETECT), client.sensorInfo.triggers);
        // The keys are kept as the frame handler for FrameLineBeacon and must match what the
        // beacon holds.
        LineBeaconStore keys = (LineBeaconStore) client.getCommands().getFrameHandlers().get(FrameType.FrameLineBeacon);
        assertEquals(beacon.hwid, keys.getHwid());
        assertEquals(beacon.vendorKey, keys.getVendorKey());
        assertEquals(beacon.lotKey, keys.getLotKey());
    }

    @Test
    public void configValueWithAnotherMacFails() {
        StandInBeacon beacon = sensorBeacon("2.4.1");
        // The config value names another MAC, so the connect fails before device validation
        // begins.
        beacon.configMac = "C0:FF:EE:00:00:99";
        connection.connect(beacon);

        assertTrue(connection.states.contains(ConnectState.CONNECTFAILED));
        assertFalse(connection.states.contains(ConnectState.DEVICEVALIDATING));
    }

    @Test
    public void beaconWithoutConfigServiceFails() {
        StandInBeacon beacon = sensorBeacon("2.4.1");
        beacon.hasConfigService = false;
        connection.connect(beacon);

        assertTrue(connection.states.contains(ConnectState.CONNECTFAILED));
        assertFalse(connection.states.contains(ConnectState.READINGINFO));
    }

    @Test
    public void unansweredTimeSyncTimesOut() {
        StandInBeacon beacon = sensorBeacon("2.4.1");
        beacon.silentCommands.add(0x0a);
        connection.connect(beacon);
        // Connect's one-second run is shorter than the time-sync timeout, so there is no error
        // yet.
        assertTrue(connection.errors.isEmpty());

        BeaconConnection.run(Duration.ofSeconds(5));
        assertEquals(600001, connection.errors.get(0).getTimeMillis());
        // The timeout's text comes back through getMacAddress.
        assertEquals("Synchronize Time Timeout", connection.errors.get(0).getMacAddress());
    }

    @Test
    public void lostConnectionEndsTheStepTimeout() {
        StandInBeacon beacon = sensorBeacon("2.4.1");
        beacon.silentCommands.add(0x0a);
        BleSensorClient client = connection.connect(beacon);
        // The disconnect arrives while time sync is still waiting, so the pending timeout must not
        // fire afterwards.
        shadowOf(client.getGatt()).notifyDisconnection(beacon.address);

        BeaconConnection.run(Duration.ofSeconds(5));
        assertEquals(ConnectState.DISCONNECTED, connection.lastState());
        assertTrue(connection.errors.isEmpty());
    }

    @Test
    public void passwordReachesTheBeacon() {
        StandInBeacon beacon = sensorBeacon("2.4.1");
        beacon.password = "123456";
        // BeaconConnection answers the password prompt with this value through the
        // PasswordCallback.
        connection.password = "123456";
        connection.connect(beacon);

        assertTrue(connection.states.contains(ConnectState.PASSWORDVALIDATING));
        assertEquals(ConnectState.COMPLETED, connection.lastState());
    }

    @Test
    public void wrongPasswordIsRefused() {
        StandInBeacon beacon = sensorBeacon("2.4.1");
        beacon.password = "123456";
        connection.password = "654321";
        connection.connect(beacon);

        // A refused password yields 62003 and stops the flow before time sync.
        assertEquals(62003, connection.errors.get(0).getTimeMillis());
        assertFalse(connection.states.contains(ConnectState.SYNCHRONIZINGTIME));
    }
}
