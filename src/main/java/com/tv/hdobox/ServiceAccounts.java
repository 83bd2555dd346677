package com.tv.hdobox;
public final class ServiceAccounts { public static void command(android.content.Context c, String a, com.facebook.react.bridge.Callback cb) {} }
