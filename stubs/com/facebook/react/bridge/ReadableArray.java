// Stand-in for React Native's ReadableArray: a JS array as seen from Java.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();
  ReadableMap getMap(int index);
}
