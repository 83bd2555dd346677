package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The panel trust check refuses every login answer that PUBLIC_KEY's owner did not sign for this request. */
@RunWith(RobolectricTestRunner.class)
public class PanelTrustTest {
    private static final String API = "http://127.0.0.1:8080/player_api.php?username=alice&password=pw";

    /** Starts a login request and returns its nonce. */
    private static String request() throws Exception {
        String url = PanelTrust.loginUrl(API);
        assertTrue(url.startsWith(API + "&nonce="));
        return url.substring(url.length() - 32);
    }

    private static String payload(String nonce) throws Exception {
        return new JSONObject().put("nonce", nonce)
            .put("user_info", new JSONObject().put("auth", "1").put("status", "Active")).toString();
    }

    private static String envelope(String payload, String signature) throws Exception {
        return new JSONObject().put("payload", payload).put("signature", signature).toString();
    }

    private static String foreignSignature(String nonce, String payload) throws Exception {
        KeyPair foreign = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(foreign.getPrivate());
        signer.update(("http://127.0.0.1:8080\n" + nonce + "\n" + payload).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static void refused(String answer, String message) {
        try {
            PanelTrust.verifiedLogin(answer);
            fail("accepted");
        } catch (Exception e) {
            assertTrue(e instanceof SecurityException);
            assertEquals(message, e.getMessage());
        }
        assertFalse(PanelTrust.isVerified());
        assertEquals(message, PanelTrust.failureMessage());
    }

    @Test
    public void refusesUnsignedForeignAndAlteredAnswers() throws Exception {
        assertEquals("http://127.0.0.1:8080", PanelTrust.canonical(API));
        assertEquals("https://panel.example/base", PanelTrust.canonical("HTTPS://Panel.Example:443/base/"));

        String nonce = request();
        refused(envelope(payload(nonce), ""), "Panel signature refused");
        // One answer per request: the nonce is spent even by a refusal.
        refused(envelope(payload(nonce), ""), "No login request is pending");

        // Signed over base, nonce and payload, but with a key that is not the panel's.
        nonce = request();
        String signed = foreignSignature(nonce, payload(nonce));
        refused(envelope(payload(nonce), signed), "Panel signature refused");
        // The same answer for the next request (wrong nonce), and with its body altered.
        request();
        refused(envelope(payload(nonce), signed), "Panel signature refused");
        nonce = request();
        refused(envelope(payload(nonce).replace("Active", "Banned"), foreignSignature(nonce, payload(nonce))),
            "Panel signature refused");

        request();
        refused("not json", "Panel answer unreadable");
    }
}
