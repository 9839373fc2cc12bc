/*
 * Wraps one DeviceConfig, which SummaryJsonWriter writes under the key "component".
 */
package galralio;

public class DeviceComponent {
    public final DeviceConfig component;

    public DeviceComponent(DeviceConfig component) {
        this.component = component;
    }
}
