/*
 * Receives the end of a scan, with one flag telling whether it succeeded.
 */
package callback;

public interface ScanListener {
    void onComplete(boolean success);
}
