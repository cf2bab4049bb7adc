/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): storage media.
 */
package org.fourthline.cling.support.model;

public enum StorageMedium {
    NONE, NETWORK
}
