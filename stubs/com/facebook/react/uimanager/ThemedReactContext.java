// Stand-in for React Native's ThemedReactContext: the context views are made with; its events go to the application context's list.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
    super(base, reactApplicationContext.events);
  }
}
