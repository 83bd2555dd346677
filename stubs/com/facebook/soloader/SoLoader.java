// Stand-in for SoLoader's SoLoader (used by React Native): records init; no native library is loaded here.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  private static volatile boolean initialized;

  public static void init(Context context, Object externalSoMapping) {
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }
}
