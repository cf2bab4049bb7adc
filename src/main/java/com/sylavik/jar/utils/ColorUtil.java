package com.sylavik.jar.utils;

import android.graphics.Color;

public class ColorUtil {
    /**
     * "#RRGGBB" or "RRGGBB" gives an opaque colour, "#AARRGGBB" keeps its alpha; an empty or
     * unreadable value gives white.
     */
    public static int HextoColor(String hex) {
        try {
            return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }
}
