package callback;

/**
 * Handed to the caller when the beacon asks for a password.
 */
public interface PasswordCallback {
}
