package com.tv.hdobox;

public final class KBConfig {
    private KBConfig() {}
    /**
     * Returns a fixed base string; nothing here reads it from settings.
     */
    public static String getPanelBase() { return "https://panel.example/base"; }
}
