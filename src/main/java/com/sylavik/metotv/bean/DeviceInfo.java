/*
 * Holds a device's name, uuid and status, defaulting to a fixed name, an empty uuid and false.
 */
package com.sylavik.metotv.bean;

public class DeviceInfo {

    public String dev_name;
    public String uuid;
    public boolean status;

    public DeviceInfo() {
        dev_name = "sylavik-dmr";
        uuid = "";
        status = false;
    }
}
