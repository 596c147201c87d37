package event;

/**
 * The output data rate of the second sensor (reply 0x39).
 */
public class OdrEventAlt extends OdrEvent {
}
