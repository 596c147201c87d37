/*
 * Holds the state of one session for a CommandTransport owner: an enabled flag, a DataListener,
 * and ResultEvent handlers keyed by string.
 */
package app.ble;

import java.util.HashMap;
import java.util.Map;

import callback.CommandTransport;
import callback.DataListener;
import event.ResultEvent;

public class DeviceSession {
    private boolean enabled;
    private DataListener listener;
    /**
     * A plain HashMap, so concurrent access needs outside locking.
     */
    private Map<String, ResultEvent> handlers;
    private CommandTransport owner;
    /**
     * Starts disabled with an empty handler map, and without a listener until setListener.
     */
    public DeviceSession(CommandTransport owner) {
        handlers = new HashMap<String, ResultEvent>();
        this.owner=owner;
        enabled=false;
    }

    public DataListener getListener() {
        return listener;
    }

    public void setListener(DataListener listener) {
        this.listener = listener;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
