package com.sylavik.dlna.bean.dmp;

import org.fourthline.cling.model.meta.Device;

/**
 * A UPnP device as shown in lists; here the renderer this TV publishes.
 */
public class DeviceItem {
    private final Device device;

    public DeviceItem(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }
}
