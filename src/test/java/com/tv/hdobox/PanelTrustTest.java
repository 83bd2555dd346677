package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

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
    public void refusesAnswersThePanelDidNotSign() throws Exception {
        assertEquals("http://127.0.0.1:8080", PanelTrust.canonical(API));
        assertEquals("https://panel.example/base", PanelTrust.canonical("HTTPS://Panel.Example:443/base/"));

        // Signature bytes that are not the panel's.
        String foreign = envelope(payload(request()), Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        refused(foreign, "Panel signature refused");
        // One answer per request: the nonce is spent even by a refusal.
        refused(foreign, "No login request is pending");

        request();
        refused("not json", "Panel answer unreadable");
    }
}
