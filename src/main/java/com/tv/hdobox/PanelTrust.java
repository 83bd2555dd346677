package com.tv.hdobox;

import android.app.Activity;
import android.os.SystemClock;

import java.security.SecureRandom;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

/**
 * HDO panel trust boundary.
 */
public final class PanelTrust {

    // Initialized by the native class initializer.
    private static final SecureRandom RANDOM = null;
    /**
     * One pending entry per thread.
     */
    private static final ThreadLocal<Pending> PENDING = null;
    /**
     * Volatile so a value written on one thread is seen by readers on others.
     */
    private static volatile String verifiedPanel;
    private static volatile String failure;
    private static String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq3GHweP1hWtUcWh41FmY5LZVwOuxEJN6w7jeXzdPgYh2ah8U0dxlq/o9NDAj09MVjaQX4qeapr6NnJPoSnufd5G2dpca2KO8fP9SzioKN0ASjgS1UR4g5klYQgL/YQJr3O7AS+H0OwcyPpISv3u8YwGN8eNZ+w31VSbiXSOe79Xm8jIyaqzjnSX2mgVo1qOgYoUDvxWDWgdGN3IS8kyNphQJL+5mEBf8fEM5Fq0ZwtZFD98lB7IMwnNmap0l9zUx7dV6LLpaH/z3BhptIqGW9HzazoQbIUkdfefSTWvrZqQx+xG2/tJ4obfLU9qD3OFOkAB/KLe10fdSMy3yLgJq/QIDAQAB";

    private PanelTrust() {}

    private static final class Pending {
        final String base;
        final String nonce;
        final long started;
        Pending(String base, String nonce) {
            this.base = base;
            this.nonce = nonce;
            // Taken from elapsedRealtime, which keeps counting in deep sleep and ignores
            // wall-clock changes, so elapsed time measured from it stays monotonic.
            this.started = SystemClock.elapsedRealtime();
        }
    }

    public static native String loginUrl(String base) throws Exception;

    static native String canonical(String value) throws Exception;

    private static native String hex(byte[] value);

    public static native String verifiedLogin(String encoded) throws Exception;

    public static native void onMainCreated(Activity activity);

    public static native boolean isVerified();

    static {
        // Runs during class initialization, so the natives are bound before any static method of
        // this class is first called.
        DtcLoader.registerNativesForClass(1, PanelTrust.class);
        Hidden0.special_clinit_1_00(PanelTrust.class);
    }

    public static native String failureMessage();
}
