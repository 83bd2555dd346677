/*
 * At install, computes the SHA-256 of each certificate the app package is signed with and compares
 * each digest to the stored value in a. When none match, it logs a warning. Failures anywhere in
 * the lookup or hashing are swallowed, so the check never throws and never stops startup. Class
 * initialization runs the two native-loader calls before install can run.
 */
package com.tv.hdobox;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.util.Locale;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

import u2bbu1d62u2c9u2ceu1d54u1d35.u1427u2071u2bbuff9eu640u2bf.u2bdufe73u2bdu2bdu1d35.u2c8u2bbu2d1ufe76u1d62ufe76.u2c9u2beu674u1d54u1d35u2bb.uff9eu2c9u2d1u1d54u674u2d1.ufe73u674u2bbufe73u2beu1d54;

public final class RuntimeState {
    // The expected signing-certificate digest, compared by a().
    private static String a = ufe73u674u2bbufe73u2beu1d54.ᵔˏⁱˊʾⁱʿˊˎﾞʾˋʿٴˊʾˈʿˏˎ("ScKit-90f5a555605d3084a0998409b349d352cb9f1338cf762fbe525aec4f7fb8036b05188060da4981f8084ada1be7ba5765569f159797e6786eb43a0693429a88b3d0dfcb8c0dc4dc584c3973ec208edc24", "ScKit-1fc985d9fccdc2ee");

    // Registers the native methods below and runs the native static initializer.
    static {
        DtcLoader.registerNativesForClass(2, RuntimeState.class);
        Hidden0.special_clinit_2_50(RuntimeState.class);
    }

    /** Installs the runtime state for the application; MainApplication calls it first. */
    public static void install(Context context) {
        a(context);
    }

    public static void a(Context context) {
        for (String signer : d(context)) {
            // Digests are lowercase hex from b, and the comparison is exact string equality.
            if (signer.equals(a)) return;
        }
        // A mismatch is only logged, and startup carries on.
        Log.w("RuntimeState", "Signing certificate not recognised");
    }

    private static String b(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        // Masking with 0xff maps signed bytes to 0..255, so byte -1 prints as "ff".
        for (byte v : value) out.append(String.format(Locale.ROOT, "%02x", v & 0xff));
        return out.toString();
    }

    private static String c(Signature signature) {
        try {
            return b(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()));
        } catch (Exception e) {
            // A hashing failure yields an empty string for that certificate rather than an
            // exception.
            return "";
        }
    }

    /** SHA-256 of each certificate the package is signed with. */
    private static String[] d(Context context) {
        try {
            // Any lookup failure returns an empty array, so a() finds no match and logs the
            // warning.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Null signatures are treated as no certificates.
            Signature[] signatures = info.signatures == null ? new Signature[0] : info.signatures;
            String[] out = new String[signatures.length];
            for (int i = 0; i < signatures.length; i++) out[i] = c(signatures[i]);
            return out;
        } catch (Exception e) {
            return new String[0];
        }
    }
}
