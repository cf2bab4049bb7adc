package com.sylavik.dlna.dmr;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.lastchange.LastChange;

/**
 * The UPnP MediaRenderer this TV publishes: its players (instance ids 0..n-1), their AVTransport
 * service and the device record for the registry.
 */
public class MetoMediaRenderer {
    private final Map<UnsignedIntegerFourBytes, MetoMediaPlayer> players = new LinkedHashMap<>();
    private final LastChange avTransportLastChange = new LastChange();
    private final AVTransportService avTransportService;
    private final LocalDevice device;

    public MetoMediaRenderer(int numberOfPlayers, Context context, String friendlyName, String uuid) {
        for (int i = 0; i < numberOfPlayers; i++) {
            UnsignedIntegerFourBytes instanceId = new UnsignedIntegerFourBytes(i);
            players.put(instanceId, new MetoMediaPlayer(instanceId, context));
        }
        avTransportService = new AVTransportService(avTransportLastChange, players);
        device = new LocalDevice(new DeviceIdentity(UDN.valueOf(uuid)),
                new DeviceType("schemas-upnp-org", "MediaRenderer", 1),
                new DeviceDetails(friendlyName),
                new LocalService<>("AVTransport", avTransportService));
    }

    public LocalDevice getDevice() {
        return device;
    }
}
