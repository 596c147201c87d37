package callback;

/**
 * The channel that a device's command handlers share.
 */
public interface CommandTransport {
}
