/*
 * Stand-in for the orhanobut Logger library: each message goes to every added adapter, which
 * writes it through android.util.Log. The message is formatted with String.format only when args
 * are given, so text such as URIs with "%20" is logged as it is.
 */
package com.orhanobut.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Logger {
    private static final List<AndroidLogAdapter> adapters = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addLogAdapter(AndroidLogAdapter adapter) {
        adapters.add(adapter);
    }

    public static void v(String message, Object... args) {
        log(Log.VERBOSE, message, args);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    private static void log(int priority, String message, Object... args) {
        String text = args == null || args.length == 0 ? message : String.format(message, args);
        for (AndroidLogAdapter adapter : adapters) {
            adapter.log(priority, text);
        }
    }
}
