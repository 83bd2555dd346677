// Stand-in for React Native's ReactNativeHost: gives the application's packages to one ReactInstanceManager.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * getJSMainModuleName and getUseDeveloperSupport are never read here, unlike React Native's
 * builder.
 */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      reactInstanceManager = new ReactInstanceManager(application, getPackages());
    }
    return reactInstanceManager;
  }

  protected abstract List<ReactPackage> getPackages();

  protected abstract String getJSMainModuleName();

  public abstract boolean getUseDeveloperSupport();
}
