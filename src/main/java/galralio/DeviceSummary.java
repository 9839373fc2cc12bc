/*
 * Holds a device group's components, group config id, last offset and last timestamp, built only
 * through the nested builder because the constructor is private. Setters check each value as it
 * arrives, build refuses an empty component list, and reset puts back the defaults of an empty
 * list, null id, offset -1 and timestamp 0.
 */
package galralio;

import java.util.ArrayList;
import java.util.List;

public class DeviceSummary {
    public final List<DeviceComponent> components;
    public final String deviceGroupConfigId;
    public final int lastOffset;
    public final long lastTimeStamp;

    public static class DeviceConfigBuilder {
        /**
         * Starts empty, so a builder whose addComponent was never called fails in build.
         */
        private List<DeviceComponent> components = new ArrayList();
        private String deviceGroupConfigId;
        /**
         * -1 marks an unset offset. The setter rejects negative values, so only this default can
         * be negative, and the writer leaves out non-positive offsets.
         */
        private int lastOffset = -1;
        private long lastTimeStamp;

        public DeviceConfigBuilder addComponent(DeviceComponent component) {
            // Rejecting null here keeps every stored component non-null.
            if (component == null) {
                throw new NullPointerException("DeviceConfig cannot be null");
            }
            this.components.add(component);
            return this;
        }

        public DeviceConfigBuilder setLastOffset(int lastOffset) {
            // Zero is accepted, so a real offset of 0 and the unset -1 stay distinct.
            if (lastOffset < 0) {
                throw new IllegalArgumentException("Last offset cannot be less than zero");
            }
            this.lastOffset = lastOffset;
            return this;
        }

        public DeviceConfigBuilder setLastTimeStamp(long lastTimeStamp) {
            // A negative time throws; 0, the default, is accepted.
            if (lastTimeStamp < 0) {
                throw new IllegalArgumentException("Last timestamp cannot be less than zero");
            }
            this.lastTimeStamp = lastTimeStamp;
            return this;
        }

        public void reset() {
            // A fresh list instead of clear: a summary built earlier holds the old list, and
            // clearing it would empty that summary too.
            this.components = new ArrayList();
            this.deviceGroupConfigId = null;
            this.lastOffset = -1;
            this.lastTimeStamp = 0;
        }

        /**
         * At least one component is required. The builder's list is passed on directly, so call
         * reset before reusing the builder.
         */
        public DeviceSummary build() {
            if (!this.components.isEmpty()) {
                return new DeviceSummary(this.components, this.deviceGroupConfigId, this.lastOffset, this.lastTimeStamp);
            }
            throw new IllegalArgumentException("No components found in deviceConfig");
        }
    }

    private DeviceSummary(List<DeviceComponent> components, String deviceGroupConfigId, int lastOffset, long lastTimeStamp) {
        this.components = components;
        this.deviceGroupConfigId = deviceGroupConfigId;
        this.lastOffset = lastOffset;
        this.lastTimeStamp = lastTimeStamp;
    }
}
