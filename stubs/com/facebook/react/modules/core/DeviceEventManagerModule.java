// Stand-in for React Native's DeviceEventManagerModule: holds the RCTDeviceEventEmitter JS module interface.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
