// Stand-in for React Native's UIManagerHelper: resolves a tag to the current activity's view with that id (React sets id = tag).
package com.facebook.react.uimanager;

import android.app.Activity;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;

public class UIManagerHelper {
  public static UIManager getUIManagerForReactTag(ReactContext context, int reactTag) {
    Activity activity = context.getCurrentActivity();
    return activity == null ? null : activity::findViewById;
  }
}
