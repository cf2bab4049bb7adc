/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): a device published by this process, with its
 * services.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public class LocalDevice extends Device {
    private final LocalService<?>[] services;

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, LocalService<?>... services) {
        super(identity, type, details);
        this.services = services;
    }

    public LocalService<?>[] getServices() {
        return services;
    }
}
