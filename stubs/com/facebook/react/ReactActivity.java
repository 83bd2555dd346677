// Stand-in for React Native's ReactActivity: an Activity that hands its lifecycle to a ReactActivityDelegate.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Forwards only create, resume, pause and destroy; React Native's also forwards key events and
 * back presses.
 */
public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate delegate;

  protected ReactActivity() {
    delegate = createReactActivityDelegate();
  }

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }
}
