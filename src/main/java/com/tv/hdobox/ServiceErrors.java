package com.tv.hdobox;

import org.json.JSONObject;

/** The text the service sign-in form shows for a failed ServiceAccounts reply, by its error code. */
public final class ServiceErrors {
    private ServiceErrors() {}

    public static String message(JSONObject reply, String serviceName) {
        String error = reply.optString("error");
        if ("invalid_credentials".equals(error)) return "The username or password for " + serviceName + " is not correct.";
        if ("account_limit".equals(error)) return "You have added as many services as you can. Remove one first.";
        if ("not_verified".equals(error)) return "The answer from " + serviceName + " could not be verified.";
        return "Could not sign in to " + serviceName + ". Please retry.";
    }
}
