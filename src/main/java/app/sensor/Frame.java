/*
 * Base record for sensor frames: subclasses fill the header fields and type either from sectioned
 * bytes through parseBody or from a hex string through parseText. Here parseBody does nothing,
 * parseText only stamps the time, getDetails returns null and matches returns false, so callers
 * must handle those defaults.
 */
package app.sensor;

import model.FrameType;
import java.util.HashMap;

public class Frame {
    /**
     * These defaults stay until a subclass parseBody overwrites them; no parseText path in these
     * frames sets these three fields.
     */
    public int primaryByte = -4;
    public int secondaryByte = -24;
    public int payloadValue = 100;
    public int status;
    public int rate;

    private int index;
    private long timestamp;
    private FrameType type;

    public int getIndex() {
        return index;
    }

    public FrameType getType() {
        return type;
    }

    public HashMap<String, String> getDetails() {
        return null;
    }

 
    public void setStatus(int status) {
        this.status = status;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setType(FrameType type) {
        this.type = type;
    }

  
    public void parseBody(byte[][] sections) {
 
    }

    public void parseText(String csv) {
        timestamp = System.currentTimeMillis();
    }

    public boolean matches(Frame other) {
        return false;
    }
}
