package settings;

/**
 * A store handed to each BeaconScanner.
 */
public class SettingsStore {
}
