package app.ble;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import util.ByteUtils;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BleSensorClientTest {
    private final BleSensorClient client = new BleSensorClient();

    /** A reply frame: the hex, zero padded to 16 bytes. */
    private static byte[] frame(String hex) {
        return Arrays.copyOf(ByteUtils.hexToBytes(hex), 16);
    }

    @Test
    public void countKeepsItsHighByte() {
        client.getDataCallback().onData(frame("010319012C"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("count");
        assertEquals("300", logs.get(logs.size() - 1).msg);
    }
}
