package com.tv.hdobox;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Signed-answer check for the panel's service endpoint, the same check PanelTrust makes for a
 * login: each proof carries a fresh nonce, and an answer {"payload": json text, "signature":
 * Base64} is accepted only when the signature over canonical base, nonce and payload checks out
 * against the panel's PUBLIC_KEY and the payload carries the nonce. Anything else throws.
 */
public final class ServiceProof {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String panelBase, base, nonce;

    public ServiceProof(String panelBase) throws Exception {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        this.panelBase = panelBase;
        this.base = PanelTrust.canonical(panelBase);
        this.nonce = PanelTrust.hex(bytes);
    }

    public String url() { return panelBase + "/api/services.php?nonce=" + nonce; }

    public String verify(String body) throws Exception {
        JSONObject answer = new JSONObject(body);
        String payload = answer.optString("payload", "");
        if (!PanelTrust.signed(base + "\n" + nonce + "\n" + payload, answer.optString("signature", ""))) {
            throw new SecurityException("Service signature refused");
        }
        if (!nonce.equals(new JSONObject(payload).optString("nonce"))) throw new SecurityException("Service nonce refused");
        return payload;
    }
}
