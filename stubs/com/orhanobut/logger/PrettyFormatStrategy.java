/*
 * Stand-in for the orhanobut Logger library: writes one plain line per message to
 * android.util.Log under the built tag, with the thread name first when showThreadInfo is set.
 * No stack lines are printed (methodCount and methodOffset are accepted and not used).
 */
package com.orhanobut.logger;

import android.util.Log;

public class PrettyFormatStrategy {
    private final boolean showThreadInfo;
    private final String tag;

    private PrettyFormatStrategy(Builder builder) {
        showThreadInfo = builder.showThreadInfo;
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    void log(int priority, String message) {
        Log.println(priority, tag, showThreadInfo ? "Thread: " + Thread.currentThread().getName() + " " + message : message);
    }

    public static class Builder {
        private boolean showThreadInfo = true;
        private String tag = "PRETTY_LOGGER";

        public Builder showThreadInfo(boolean val) {
            showThreadInfo = val;
            return this;
        }

        public Builder methodCount(int val) {
            return this;
        }

        public Builder methodOffset(int val) {
            return this;
        }

        public Builder tag(String val) {
            tag = val;
            return this;
        }

        public PrettyFormatStrategy build() {
            return new PrettyFormatStrategy(this);
        }
    }
}
