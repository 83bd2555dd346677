// Stand-in for React Native's ReactInstanceManager: builds one ReactApplicationContext and the packages' modules and view managers.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one context synchronously on the first call, loading no JS, unlike React Native's, which
 * loads a bundle on a background thread.
 */
public class ReactInstanceManager {
  public final List<NativeModule> nativeModules = new ArrayList<>();
  public final List<ViewManager> viewManagers = new ArrayList<>();
  private final Context applicationContext;
  private final List<ReactPackage> packages;
  private volatile ReactApplicationContext currentContext;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
    this.applicationContext = applicationContext;
    this.packages = packages;
  }

  public synchronized ReactApplicationContext createReactContext() {
    if (currentContext != null) return currentContext;
    ReactApplicationContext context = new ReactApplicationContext(applicationContext);
    for (ReactPackage reactPackage : packages) {
      nativeModules.addAll(reactPackage.createNativeModules(context));
      viewManagers.addAll(reactPackage.createViewManagers(context));
    }
    return currentContext = context;
  }

  public ReactContext getCurrentReactContext() {
    return currentContext;
  }
}
