package com.sylavik.dlna.util;

public class Utils {

    /**
     * "H+:MM:SS[.F+]" (UPnP time, as in a REL_TIME seek target) to whole seconds; fractions are
     * dropped. Text that is not a time throws NumberFormatException.
     */
    public static int getRealTime(String time) {
        String[] parts = time.trim().split(":");
        if (parts.length != 3) {
            throw new NumberFormatException("Not a time: " + time);
        }
        String sec = parts[2];
        int dot = sec.indexOf('.');
        if (dot >= 0) {
            sec = sec.substring(0, dot);
        }
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(sec);
    }
}
