/*
 * The two outcomes of a connection attempt: connected, or failed.
 */
package model;

public enum ConnectionState {
    ConnectionStateConnected,
    ConnectionStateConnectFailed
}
