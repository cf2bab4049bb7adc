/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): GetTransportSettings' answer.
 */
package org.fourthline.cling.support.model;

public class TransportSettings {
    private final PlayMode playMode;

    public TransportSettings(PlayMode playMode) {
        this.playMode = playMode;
    }

    public PlayMode getPlayMode() {
        return playMode;
    }
}
