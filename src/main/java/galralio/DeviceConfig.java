package galralio;

/**
 * Names one device in a sync payload: its id (the device uuid), type and serial number.
 */
public class DeviceConfig {
    public final String id;
    public final String type;
    public final String serial;

    public DeviceConfig(String id, String type, String serial) {
        this.id = id;
        this.type = type;
        this.serial = serial;
    }
}
