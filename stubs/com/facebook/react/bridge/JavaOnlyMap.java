// Stand-in for React Native's JavaOnlyMap: a ReadableMap/WritableMap over a LinkedHashMap (numbers kept as Double, as JS has them).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class JavaOnlyMap implements WritableMap {
  private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

  public static JavaOnlyMap of(Object... keysAndValues) {
    JavaOnlyMap result = new JavaOnlyMap();
    for (int i = 0; i < keysAndValues.length; i += 2) result.map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return result;
  }

  @Override public boolean hasKey(String name) {
    return map.containsKey(name);
  }

  @Override public String getString(String name) {
    return (String) map.get(name);
  }

  @Override public int getInt(String name) {
    return ((Number) map.get(name)).intValue();
  }

  @Override public boolean getBoolean(String name) {
    return (Boolean) map.get(name);
  }

  @Override public ReadableMap getMap(String name) {
    return (ReadableMap) map.get(name);
  }

  @Override public ReadableArray getArray(String name) {
    return (ReadableArray) map.get(name);
  }

  @Override public HashMap<String, Object> toHashMap() {
    return new LinkedHashMap<>(map);
  }

  @Override public void putString(String key, String value) {
    map.put(key, value);
  }

  @Override public void putInt(String key, int value) {
    map.put(key, (double) value);
  }

  @Override public String toString() {
    return map.toString();
  }
}
