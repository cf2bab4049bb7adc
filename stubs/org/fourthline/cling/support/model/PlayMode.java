/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): play modes.
 */
package org.fourthline.cling.support.model;

public enum PlayMode {
    NORMAL
}
