package com.tv.hdobox;

public final class KBConfig {
    private KBConfig() {}
    /**
     * The panel base: the system property hdobox.panel when set (a run points it at this machine),
     * else the fixed default.
     */
    public static String getPanelBase() { return System.getProperty("hdobox.panel", "https://panel.example/base"); }
}
