package callback;

/**
 * Receives what the connected beacon sends: decrypted notifications and the results of writes.
 */
public interface DataCallback {
    void onConnectionChanged(boolean connected);

    void onData(byte[] data);

    default void onWriteResult(boolean success) {
    }
}
