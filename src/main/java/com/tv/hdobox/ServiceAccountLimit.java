/*
 * Decides whether another account may be added, with a limit of three where a service session
 * takes one slot. A session counts as service when the session token stored in the sourcehub_auth
 * preferences starts with "xc2.".
 */
package com.tv.hdobox;

import android.content.Context;
import android.content.SharedPreferences;

public final class ServiceAccountLimit {
    private ServiceAccountLimit() {}

    public static boolean allowed(Context context, int used) {
        SharedPreferences prefs = context.getSharedPreferences("sourcehub_auth", Context.MODE_PRIVATE);
        boolean service = prefs.getString("session_token", "").startsWith("xc2.");
        return mayAdd(used, service);
    }

    static boolean mayAdd(int used, boolean service) {
        // With used 2, a service token gives 3 < 3, so false. Without one, it gives 2 < 3, so
        // true.
        return used + (service ? 1 : 0) < 3;
    }
}
