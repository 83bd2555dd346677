// Stand-in for React Native's JavaOnlyArray: a ReadableArray over a list.
package com.facebook.react.bridge;

import java.util.Arrays;
import java.util.List;

/**
 * Offers only size and getMap, unlike React Native's full ReadableArray.
 */
public class JavaOnlyArray implements ReadableArray {
  private final List<Object> list;

  private JavaOnlyArray(List<Object> list) {
    this.list = list;
  }

  public static JavaOnlyArray of(Object... values) {
    return new JavaOnlyArray(Arrays.asList(values));
  }

  @Override public int size() {
    return list.size();
  }

  @Override public ReadableMap getMap(int index) {
    return (ReadableMap) list.get(index);
  }

  @Override public String toString() {
    return list.toString();
  }
}
