package galralio;

/**
 * One devices row as the payload builders read it: name holds the device uuid, manufacturer its
 * type and model its model number.
 */
public class DeviceData {
    public final int lastOffset;
    public final String name;
    public final String model;
    public final String manufacturer;
    public final String serialNumber;

    public DeviceData(int lastOffset, String name, String model, String manufacturer, String serialNumber) {
        this.lastOffset = lastOffset;
        this.name = name;
        this.model = model;
        this.manufacturer = manufacturer;
        this.serialNumber = serialNumber;
    }
}
