// Stand-in for React Native's ReactContextBaseJavaModule: a NativeModule holding its ReactApplicationContext.
package com.facebook.react.bridge;

import android.app.Activity;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  /**
   * A null context comes back as null here, whereas React Native's version asserts it is set and
   * throws.
   */
  protected final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  protected final Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }

  public Map<String, Object> getConstants() {
    return null;
  }

  public void invalidate() {}
}
