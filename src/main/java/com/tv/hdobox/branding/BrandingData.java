/*
 * Turns a raw branding JSON body into a fixed-shape object, or null when the body fails the size,
 * parse or schema checks. The result holds a theme with twelve named colors and a login section
 * with two image URLs and three text fields. Each color, URL and text is checked on its own, and
 * an invalid one falls back to its default without rejecting the rest. defaults runs the same
 * normalization on a minimal document.
 */
package com.tv.hdobox.branding;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class BrandingData {
  /**
   * KEYS and COLORS are parallel arrays: COLORS[i] is the default for KEYS[i], so both must keep
   * the same length and order.
   */
  public static final String[] KEYS = {
    "accent", "focus_border", "selected_background", "background", "surface",
    "text", "muted_text", "on_accent", "loading_bar", "success", "warning", "error",
  };
  public static final String[] COLORS = {
    "#FF6A00", "#FF3B30", "#343434", "#101010", "#242424",
    "#FFFFFF", "#BFBFBF", "#FFFFFF", "#FF6600", "#22C55E", "#F59E0B", "#EF4444",
  };

public static boolean imageUrl(String value) {
  try {
    // Values longer than 2048 chars, or containing a control character, space or DEL, are refused
    // before parsing. A null value throws here and also ends as false.
    if (value.length() > 2048 || value.matches("(?s).*[\\x00-\\x20\\x7f].*")) return false;
    URL url = new URL(value);
    return (url.getProtocol().equals("http") || url.getProtocol().equals("https"))
      && !url.getHost().isEmpty() && url.getUserInfo() == null;
  } catch (Exception ignored) {
    return false;
  }
}

  private static String text(JSONObject source, String key, String fallback, int limit) {
    // Falls back when the trimmed text is empty, longer than limit code points, or holds a control
    // character other than tab, newline or carriage return. An emoji counts as one code point.
    String value = source.optString(key, fallback).trim();
    return !value.isEmpty() && value.codePointCount(0, value.length()) <= limit
      && !value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*")
      ? value : fallback;
  }

  public static JSONObject normalize(String body) {
    try {
      if (body == null || body.length() > 65536) return null;
      JSONObject root = new JSONObject(body);
      JSONObject theme = root.optJSONObject("theme");
      JSONObject login = root.optJSONObject("login");
      // Requires schema 1 at both levels, a real boolean for enabled, and a login object. For
      // example, a string "true" for enabled fails the instanceof check.
      if (root.optInt("schema") != 1 || theme == null || theme.optInt("schema") != 1
          || !(theme.opt("enabled") instanceof Boolean) || login == null) return null;
      JSONObject colors = new JSONObject();
      JSONObject input = theme.optJSONObject("colors");
      for (int i = 0; i < KEYS.length; i++) {
        String value = input == null ? "" : input.optString(KEYS[i], "");
        // Only a six-digit #RRGGBB value passes, and it is upper-cased, so "#ff6a00" becomes
        // "#FF6A00". "#FFF" or a missing colors object falls back to COLORS[i].
        colors.put(KEYS[i], value.matches("#[a-fA-F0-9]{6}")
          ? value.toUpperCase(Locale.US) : COLORS[i]);
      }
      // Negative revisions here and at the root are clamped to 0.
      JSONObject branding = new JSONObject()
        .put("schema", 1).put("enabled", theme.optBoolean("enabled"))
        .put("revision", Math.max(0L, theme.optLong("revision"))).put("colors", colors);
      JSONObject safeLogin = new JSONObject();
      for (String key : new String[] { "logo_url", "background_url" }) {
        String value = login.optString(key, "");
        safeLogin.put(key, imageUrl(value) ? value : "");
      }
      safeLogin.put("heading", text(login, "heading", "Sign in to continue", 80))
        .put("description", text(login, "description", "Enter your account details", 240))
        .put("button_text", text(login, "button_text", "SIGN IN", 40));
      return new JSONObject().put("schema", 1).put("revision", Math.max(0L, root.optLong("revision")))
        .put("theme", branding).put("login", safeLogin);
    } catch (Exception ignored) {
      return null;
    }
  }

  public static JSONObject defaults() {
    // login is empty here, so the result has empty image URLs, the three fallback texts, enabled
    // false and every color at its default.
    return normalize("{\"schema\":1,\"theme\":{\"schema\":1,\"enabled\":false},\"login\":{}}");
  }
}
