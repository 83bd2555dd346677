package com.tv.hdobox;

import android.content.Context;
import android.content.pm.Signature;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

import u2bbu1d62u2c9u2ceu1d54u1d35.u1427u2071u2bbuff9eu640u2bf.u2bdufe73u2bdu2bdu1d35.u2c8u2bbu2d1ufe76u1d62ufe76.u2c9u2beu674u1d54u1d35u2bb.uff9eu2c9u2d1u1d54u674u2d1.ufe73u674u2bbufe73u2beu1d54;

public final class RuntimeState {
    // Read only from native code, which looks it up by name.
    private static String a = ufe73u674u2bbufe73u2beu1d54.ᵔˏⁱˊʾⁱʿˊˎﾞʾˋʿٴˊʾˈʿˏˎ("ScKit-90f5a555605d3084a0998409b349d352cb9f1338cf762fbe525aec4f7fb8036b05188060da4981f8084ada1be7ba5765569f159797e6786eb43a0693429a88b3d0dfcb8c0dc4dc584c3973ec208edc24", "ScKit-1fc985d9fccdc2ee");

    // Registers the native methods below and runs the native static initializer.
    static {
        // Registration comes first so the methods declared below are bound before the static
        // initializer runs.
        DtcLoader.registerNativesForClass(2, RuntimeState.class);
        Hidden0.special_clinit_2_50(RuntimeState.class);
    }

    /**
     * Only a is public. b, c and d are reachable only from this class or from native code.
     */
    public static native void a(Context context);

    private static native String b(byte[] value);

    private static native String c(Signature signature);

    private static native String[] d(Context context);
}
