/*
 * Tells whether a beacon accepts connections: yes or no.
 */
package model;

public enum ConnectableMode {
    CONNECTABLE_YES,
    CONNECTABLE_NO
}
