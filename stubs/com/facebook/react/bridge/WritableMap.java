// Stand-in for React Native's WritableMap: a JS object built in Java.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);
  void putInt(String key, int value);
}
