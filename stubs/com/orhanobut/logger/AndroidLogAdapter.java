/*
 * Stand-in for the orhanobut Logger library: hands each message to its format strategy.
 */
package com.orhanobut.logger;

public class AndroidLogAdapter {
    private final PrettyFormatStrategy formatStrategy;

    public AndroidLogAdapter(PrettyFormatStrategy formatStrategy) {
        this.formatStrategy = formatStrategy;
    }

    void log(int priority, String message) {
        formatStrategy.log(priority, message);
    }
}
