/*
 * Keeps two lookup tables for a CommandTransport owner: ResultCallback handlers by name and
 * handler objects by FrameType. The frame table starts with a LineBeaconStore for FrameLineBeacon.
 * Both getters return the live maps, so callers can add or replace entries directly.
 */
package app.ble;

import java.util.HashMap;
import java.util.Map;

import callback.CommandTransport;
import callback.ResultCallback;
import model.FrameType;
import store.LineBeaconStore;

public class HandlerRegistry {
    private Map<String, ResultCallback> namedHandlers;
    private Map<FrameType, Object> frameHandlers;
    private CommandTransport owner;

    public HandlerRegistry(CommandTransport owner) {
        this.namedHandlers = new HashMap<String, ResultCallback>();
        this.frameHandlers = new HashMap<FrameType, Object>();
        this.owner=owner;
        this.frameHandlers.put(FrameType.FrameLineBeacon,new LineBeaconStore());
    }

    public Map<String, ResultCallback> getNamedHandlers() {
        return namedHandlers;
    }

    public Map<FrameType, Object> getFrameHandlers() {
        return frameHandlers;
    }
}
