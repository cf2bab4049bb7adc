package com.sylavik.miracast.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** SPS/PPS packets as x264 wrote them for pictures of known sizes. */
public class H264SpsParserTest {
    static final String PPS = "0000000168ebe3cb22c0";
    /** High profile, 1920x1088 coded, cropped to 1080, with emulation-prevention bytes. */
    public static final String SPS_1080 = "0000000167640028acd940780227e584000003000400000300ca3c60c658";

    static int[] size(String hex) {
        return H264SpsParser.INSTANCE.getSizeFromSps(bytes(hex));
    }

    public static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void readsCroppedSizeOfEachProfile() {
        assertArrayEquals(new int[]{1920, 1080}, size(SPS_1080 + PPS));
        assertArrayEquals(new int[]{1280, 720}, size("000000016764001facd9405005ba1000000300100000030328f1831960" + PPS));
        // baseline profile (no chroma/scaling fields), portrait, cropped on both sides
        assertArrayEquals(new int[]{750, 1334}, size("000000016742c020d900bc0a9ea684000003000400000300ca3c60c920"
                + "0000000168cb83cb20"));
    }

    @Test
    public void missingOrShortSpsGivesZeroSize() {
        assertArrayEquals(new int[]{0, 0}, size(PPS));
        assertArrayEquals(new int[]{0, 0}, size(SPS_1080.substring(0, 24)));
    }
}
