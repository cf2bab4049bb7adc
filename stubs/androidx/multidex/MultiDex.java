/*
 * Stand-in for androidx.multidex: install does nothing, as on any API 21+ device, where the
 * runtime loads every dex file of the app itself.
 */
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
