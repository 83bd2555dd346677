package com.tv.hdobox;

import android.content.Context;

import java.net.HttpURLConnection;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

public final class DeviceRegistration {

    static {
        // Registers the native implementations of id and attach when the class loads.
        DtcLoader.registerNativesForClass(0, DeviceRegistration.class);
        Hidden0.special_clinit_0_20(DeviceRegistration.class);
    }

    public static native String id(Context context);

    public static native void attach(Context context, HttpURLConnection connection);
}
