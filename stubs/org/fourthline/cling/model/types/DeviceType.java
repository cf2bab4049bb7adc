/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): a device type such as
 * urn:schemas-upnp-org:device:MediaRenderer:1.
 */
package org.fourthline.cling.model.types;

public class DeviceType {
    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
