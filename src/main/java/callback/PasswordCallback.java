package callback;

/**
 * Handed to the caller when the beacon asks for a password; the caller answers with it.
 */
public interface PasswordCallback {
    void setPassword(String password);
}
