/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): GetTransportInfo's answer (status OK, speed 1).
 */
package org.fourthline.cling.support.model;

public class TransportInfo {
    private final TransportState currentTransportState;

    public TransportInfo(TransportState currentTransportState) {
        this.currentTransportState = currentTransportState;
    }

    public TransportState getCurrentTransportState() {
        return currentTransportState;
    }

    public String getCurrentSpeed() {
        return "1";
    }
}
