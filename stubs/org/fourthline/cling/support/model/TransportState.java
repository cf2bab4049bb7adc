/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): transport states.
 */
package org.fourthline.cling.support.model;

public enum TransportState {
    STOPPED, PLAYING, TRANSITIONING, PAUSED_PLAYBACK, NO_MEDIA_PRESENT
}
