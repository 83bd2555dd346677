package com.tv.hdobox;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

import npdcc0.DtcLoader;
import npdcc0.hidden.Hidden0;

/**
 * HDO panel trust boundary.
 */
public final class PanelTrust {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One pending entry per thread.
     */
    private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();
    /** A login answer is accepted for two minutes after its request. */
    private static final long PENDING_MS = 120000L;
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

    /**
     * Adds a fresh nonce to the login request and remembers it for this thread; the panel signs
     * its answer together with the nonce and the panel base.
     */
    public static String loginUrl(String base) throws Exception {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String nonce = hex(bytes);
        PENDING.set(new Pending(canonical(base), nonce));
        return base + (base.indexOf('?') < 0 ? "?" : "&") + "nonce=" + nonce;
    }

    /** scheme://host[:port]/path in lower case, without default port, query or trailing slash. */
    static String canonical(String value) throws Exception {
        URI uri = new URI(value.trim());
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) port = -1;
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        int slash = path.lastIndexOf('/');
        if (path.endsWith(".php") && slash >= 0) path = path.substring(0, slash);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT) + (port < 0 ? "" : ":" + port) + path;
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /** True when signature (Base64) is PUBLIC_KEY's SHA256withRSA signature of message. */
    static boolean signed(String message, String signature) {
        try {
            Signature check = Signature.getInstance("SHA256withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT))));
            check.update(message.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Takes the panel's answer {"payload": json text, "signature": Base64} and hands back the
     * payload once the signature over canonical base, nonce and payload checks out against
     * PUBLIC_KEY and the payload carries this thread's nonce. Anything else throws
     * SecurityException and leaves the panel unverified.
     */
    public static String verifiedLogin(String encoded) throws Exception {
        Pending pending = PENDING.get();
        PENDING.remove();
        try {
            if (pending == null || SystemClock.elapsedRealtime() - pending.started > PENDING_MS) {
                throw new SecurityException("No login request is pending");
            }
            JSONObject answer = new JSONObject(encoded);
            String payload = answer.optString("payload", "");
            if (!signed(pending.base + "\n" + pending.nonce + "\n" + payload, answer.optString("signature", ""))) {
                throw new SecurityException("Panel signature refused");
            }
            if (!pending.nonce.equals(new JSONObject(payload).optString("nonce"))) {
                throw new SecurityException("Panel nonce refused");
            }
            verifiedPanel = pending.base;
            failure = null;
            return payload;
        } catch (Exception e) {
            verifiedPanel = null;
            failure = e instanceof SecurityException ? e.getMessage() : "Panel answer unreadable";
            throw e instanceof SecurityException ? e : new SecurityException(failure, e);
        }
    }

    public static void onMainCreated(Activity activity) {
        if (!isVerified()) Log.w("PanelTrust", "Main started without a verified panel: " + failureMessage());
    }

    public static boolean isVerified() {
        return verifiedPanel != null;
    }

    static {
        // Runs during class initialization, so the natives are bound before any static method of
        // this class is first called.
        DtcLoader.registerNativesForClass(1, PanelTrust.class);
        Hidden0.special_clinit_1_00(PanelTrust.class);
    }

    public static String failureMessage() {
        return failure == null ? "" : failure;
    }
}
