// Stand-in for React Native's DefaultNewArchitectureEntryPoint: load() turns Fabric on, and needs SoLoader.init first.
package com.facebook.react.defaults;

import com.facebook.soloader.SoLoader;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled;

  public static void load() {
    if (!SoLoader.isInitialized()) throw new IllegalStateException("SoLoader.init() not yet called");
    fabricEnabled = true;
  }
}
