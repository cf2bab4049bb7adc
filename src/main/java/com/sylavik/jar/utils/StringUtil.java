/*
 * String helpers that return fallbacks instead of throwing on bad numeric input.
 */
package com.sylavik.jar.utils;

public class StringUtil {

    /**
     * Cuts str to at most maxLen characters: left("abcdef", 3) gives "abc". A null str throws.
     */
    public static String left(String str, int maxLen) {
        if (str.length() >= maxLen) {
            str = str.substring(0, maxLen);
        }

        return str;
    }

    /**
     * Returns the text between the first startMark and the next endMark. For example, mid("a[b]c",
     * "[", "]") gives "b". With no endMark it returns the rest, so mid("a[bc", "[", "]") gives
     * "bc".
     */
    public static String mid(String str, String startMark, String endMark) {
        int first = str.indexOf(startMark);
        if (first == -1) {
            return "";
        }

        // search the end marker only after the start marker
        int end = str.indexOf(endMark, first + startMark.length());

        if (end == -1) {
            return str.substring(first + startMark.length());
        } else {
            return str.substring(first + startMark.length(), end);
        }

    }

    /**
     * Any parse failure, including null, gives 0, so 0 can't be told apart from a real "0".
     */
    public static Integer toInt(String str) {
        try {
            return Integer.valueOf(str);
        } catch (Throwable r) {

        }
        return 0;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * separator is a regex for split, and each part is trimmed: "1, 2,3" with "," gives [1,2,3].
     * One bad part makes the whole result null.
     */
    public static int[] toInt(String str, String separator) {
        try {
            String[] strings = str.split(separator);
            int[]  values =new int[strings.length];
            for (int i = 0; i < strings.length; i++) {
                values[i] = Integer.valueOf(strings[i].trim());
            }
            return values;
        } catch (Exception r) {

        }
        return null;
    }
}
