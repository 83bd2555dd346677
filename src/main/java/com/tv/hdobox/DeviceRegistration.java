package com.tv.hdobox;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.util.UUID;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

public final class DeviceRegistration {

    static {
        // Registers the native implementations of id and attach when the class loads.
        DtcLoader.registerNativesForClass(0, DeviceRegistration.class);
        Hidden0.special_clinit_0_20(DeviceRegistration.class);
    }

    /** A random id made on first use and kept in the app's preferences. */
    public static synchronized String id(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_registration", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** Names this device to the panel, which answers DeviceLimit/DeviceRequired/DeviceUnavailable. */
    public static void attach(Context context, HttpURLConnection connection) {
        connection.setRequestProperty("X-Device-Id", id(context));
    }
}
