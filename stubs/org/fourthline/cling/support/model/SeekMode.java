/*
 * Stand-in for the Cling UPnP stack (org.fourthline.cling): seek modes (the Seek action's Unit).
 */
package org.fourthline.cling.support.model;

public enum SeekMode {
    TRACK_NR, ABS_TIME, REL_TIME, ABS_COUNT, REL_COUNT;

    /**
     * Throws IllegalArgumentException for an unknown or null unit.
     */
    public static SeekMode valueOrExceptionOf(String s) throws IllegalArgumentException {
        for (SeekMode mode : values()) {
            if (mode.name().equals(s)) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Invalid seek mode string: " + s);
    }
}
