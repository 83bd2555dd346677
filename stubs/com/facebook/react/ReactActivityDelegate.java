// Stand-in for React Native's ReactActivityDelegate: starts the host's packages for a named main component (no JS runs here).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

/**
 * Builds the context but sets no root view; React Native's loads the main component into a
 * ReactRootView.
 */
public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactContext context;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mainComponentName == null) return;
    context = ((ReactApplication) activity.getApplication())
        .getReactNativeHost().getReactInstanceManager().createReactContext();
  }

  public void onResume() {
    if (context != null) context.onHostResume(activity);
  }

  public void onPause() {
    if (context != null && context.getCurrentActivity() == activity) context.onHostPause();
  }

  public void onDestroy() {
    if (context != null && context.getCurrentActivity() == activity) context.onHostDestroy();
  }
}
