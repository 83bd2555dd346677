// Stand-in for React Native's ReactContext: current activity, host lifecycle, UI queue, and JS modules that record into events.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  public final List<Object[]> events;
  private final Set<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
  private volatile Activity currentActivity;

  protected ReactContext(Context base, List<Object[]> events) {
    super(base);
    this.events = events;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : listeners) listener.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : listeners) listener.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener listener : listeners) listener.onHostDestroy();
    currentActivity = null;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    listeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    listeners.remove(listener);
  }

  public void runOnUiQueueThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  public <T> T getJSModule(Class<T> type) {
    // Unlike React Native, which returns a proxy that calls into JS, this only appends each call
    // to events; any type but RCTEventEmitter gets a device-event emitter, so other interfaces
    // fail at type.cast.
    Object module = type == RCTEventEmitter.class
        ? (RCTEventEmitter) (tag, name, event) -> events.add(new Object[] {tag, name, event})
        : (DeviceEventManagerModule.RCTDeviceEventEmitter)
            (name, data) -> events.add(new Object[] {"RCTDeviceEventEmitter", name, data});
    return type.cast(module);
  }
}
