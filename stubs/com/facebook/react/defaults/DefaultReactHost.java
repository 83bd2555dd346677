// Stand-in for React Native's DefaultReactHost: hands out the one (inert) ReactHost.
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;

public final class DefaultReactHost {
  private static ReactHost reactHost;

  public static synchronized ReactHost getDefaultReactHost(Context context, ReactNativeHost reactNativeHost) {
    if (reactHost == null) reactHost = new ReactHost() {};
    return reactHost;
  }
}
