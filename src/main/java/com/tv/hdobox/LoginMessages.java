package com.tv.hdobox;

public final class LoginMessages {
    public static String connection() {
        return "Couldn’t connect to your service. Check your connection and try again.";
    }

    public static String verification() {
        return "Couldn’t verify the service connection. Please try again or contact your provider.";
    }

    public static String response(int httpCode) {
        // Rate limiting is checked first. 401 or 403 means rejected, any 500 or above means
        // unavailable, and every other code gets the generic text.
        if (httpCode == 429) return "Too many sign-in attempts. Please wait before trying again.";
        if (httpCode == 401 || httpCode == 403) {
            return "The service rejected sign-in. Check your account details or contact your provider.";
        }
        if (httpCode >= 500) return "The sign-in service is unavailable. Please try again later.";
        return "The service returned an invalid response. Please try again.";
    }

    public static String account(String auth, String status) {
        // Device-registration states in status take precedence over auth.
        if ("DeviceLimit".equals(status)) {
            return "Device limit reached. Contact your administrator to remove a registered device or increase your limit.";
        }
        if ("DeviceRequired".equals(status)) {
            return "This app needs the device-registration update. Please contact your administrator.";
        }
        if ("DeviceUnavailable".equals(status)) {
            return "Device registration is temporarily unavailable. Please try again later.";
        }
        if ("0".equals(auth)) {
            return "Your username or password was not accepted. Please check your details.";
        }
        // With auth "1", a null or empty status does not count as inactive.
        if ("1".equals(auth) && status != null
                && status.length() > 0 && !"Active".equals(status)) {
            return "Your service account is not active. Please contact your provider.";
        }
        // An empty string means success, which is only auth "1" with status "Active". Every other
        // combination gets the invalid-response text through response(200).
        return "1".equals(auth) && "Active".equals(status) ? "" : response(200);
    }
}
