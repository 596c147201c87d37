package model;

/**
 * The steps of a connection, in the order ConnectService reports them.
 */
public enum ConnectState {
    CONNECTED,
    CONNECTFAILED,
    DISCONNECTED,
    READINGINFO,
    DEVICEVALIDATING,
    PASSWORDVALIDATING,
    SYNCHRONIZINGTIME,
    READINGCONNECTABLE,
    READINGFEATURE,
    READINGFRAMES,
    READINGTRIGGERS,
    READINGSENSORS,
    COMPLETED
}
