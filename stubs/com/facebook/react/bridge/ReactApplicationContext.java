// Stand-in for React Native's ReactApplicationContext: the app-wide ReactContext; its events list records what went to JS.
package com.facebook.react.bridge;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext(), new CopyOnWriteArrayList<>());
  }
}
