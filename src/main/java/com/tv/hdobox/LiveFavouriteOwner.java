/*
 * Derives a favourites owner key: the panel base from KBConfig (trailing slashes removed), the
 * token kind, and a subject are joined with newlines, and their SHA-256 hash is returned as 64
 * lowercase hex characters. For an "xc2." session token the subject is the decoded claim's
 * account_id, which must be 64 lowercase hex characters with an expiry in seconds still ahead. For
 * "dl1." it is the stored username. Any other token, an empty base or any exception gives "".
 */
package com.tv.hdobox;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Hashed identity of the logged-in account that owns guide favourites; empty
 *  when there is no valid login. */
public final class LiveFavouriteOwner {
    static String hash(String identity) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(identity.getBytes("UTF-8"));
        StringBuilder out = new StringBuilder();
        for (byte b : bytes)
            out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    public static String read(Context context) {
        try {
            SharedPreferences auth = context.getSharedPreferences("sourcehub_auth", Context.MODE_PRIVATE);
            String token = auth.getString("session_token", "");
            String base = KBConfig.getPanelBase();
            if (base == null || base.isEmpty()) return "";
            base = base.replaceAll("/+$", "");
            String kind;
            String subject;
            if (token.startsWith("xc2.")) {
                JSONObject claims = new JSONObject(URLDecoder.decode(token.substring(4), "UTF-8"));
                subject = claims.optString("account_id", "");
                long expires = claims.optLong("expires", 0L);
                if (!subject.matches("[a-f0-9]{64}") || expires <= System.currentTimeMillis() / 1000L)
                    return "";
                kind = "xc2";
            } else if (token.startsWith("dl1.")) {
                subject = auth.getString("username", "");
                if (subject == null || subject.isEmpty()) return "";
                kind = "dl1";
            } else {
                return "";
            }
            return hash(base + "\n" + kind + "\n" + subject);
        } catch (Exception ignored) {
            return "";
        }
    }
}
