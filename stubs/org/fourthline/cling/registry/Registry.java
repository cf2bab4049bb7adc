/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): an in-memory registry of the local devices.
 * Adding a device with a UDN already present replaces the old one.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Registry {
    private final List<LocalDevice> localDevices = new ArrayList<>();

    public synchronized void addDevice(LocalDevice device) {
        localDevices.removeIf(d -> d.getIdentity().getUdn().equals(device.getIdentity().getUdn()));
        localDevices.add(device);
    }

    public synchronized Collection<LocalDevice> getLocalDevices() {
        return new ArrayList<>(localDevices);
    }

    public synchronized void removeAllLocalDevices() {
        localDevices.clear();
    }
}
