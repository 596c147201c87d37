package util;

import org.junit.Test;

import model.FrameType;

import static device.StandInBeacon.manufacturerData;
import static device.StandInBeacon.packet;
import static device.StandInBeacon.serviceData;
import static org.junit.Assert.assertEquals;

public class FrameBuilderTest {
    private static final String UUID_MAJOR_MINOR = "E2C56DB5DFFB48D2B060D0F5A71096E000010002";

    @Test
    public void getFrameTypeTellsAdvertisementsApart() {
        assertEquals(FrameType.FrameiBeacon, type(manufacturerData(0x004C, "0215" + UUID_MAJOR_MINOR + "C5")));
        assertEquals(FrameType.FrameAltBeacon, type(manufacturerData(0x0118, "BEAC" + UUID_MAJOR_MINOR + "00C5")));
        assertEquals(FrameType.FrameGInfo, type(manufacturerData(0xFFFF, "665544332211000A")));
        assertEquals(FrameType.FrameURL, type(serviceData(0xFEAA, "10EE03")));
        assertEquals(FrameType.FrameHTSensor, type(serviceData(0xFFF2, "A20007194032800000")));
        assertEquals(FrameType.FrameInfo, type(serviceData(0xFFF1, "0B860001000200000000")));
        assertEquals(FrameType.FrameiBeacon, type(serviceData(0xFFF1, UUID_MAJOR_MINOR.substring(4) + "C53C")));
        assertEquals(FrameType.FrameUnknown, type(serviceData(0x180F, "5A")));
    }

    @Test
    public void frameTypeOfReadsTheSlotsFirstByte() {
        assertEquals(FrameType.FramePIRSensor, FrameBuilder.frameTypeOf(new byte[]{(byte) 0xA5, 0x00}));
        assertEquals(FrameType.FrameUnknown, FrameBuilder.frameTypeOf(new byte[]{0x7F}));
    }

    private static FrameType type(byte[] record) {
        return FrameBuilder.getFrameType(packet(record));
    }
}
