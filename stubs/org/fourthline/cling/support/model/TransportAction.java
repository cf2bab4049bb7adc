/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): transport actions.
 */
package org.fourthline.cling.support.model;

public enum TransportAction {
    Play, Stop, Pause, Seek, Next, Previous, Record
}
