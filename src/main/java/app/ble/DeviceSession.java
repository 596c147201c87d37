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
     * Starts disabled with an empty handler map, and without a connection until setConnection.
     */
    public DeviceSession(CommandTransport owner) {
        handlers = new HashMap<String, ResultEvent>();
        this.owner=owner;
        enabled=false;
    }

    public DataListener getConnection() {
        return connection;
    }

    public void setConnection(DataListener connection) {
        this.connection = connection;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
