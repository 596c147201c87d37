package app.ble;

import java.util.HashMap;
import java.util.Map;

import callback.CommandTransport;
import callback.DataListener;
import event.ResultEvent;

public class DeviceSession {
    private boolean enabled;
    private DataListener connection;
    private Map<String, ResultEvent> handlers;
    private CommandTransport owner;
    /**
     * Starts disabled with an empty handler map. This class never assigns connection, so
     * getConnection returns null.
     */
    public DeviceSession(CommandTransport owner) {
        handlers = new HashMap<String, ResultEvent>();
        this.owner=owner;
        enabled=false;
    }

    public DataListener getConnection() {
        return connection;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
