/*
 * Runs on demand to look up a React view by its tag and, when it is an ExoPlayer view, hand it and
 * the URL to PlayerChoice.request. The resulting state string goes back to JavaScript through the
 * callback. A missing or non-player view reports "stale".
 */
package com.tv.hdobox.video;

import android.view.View;

import com.brentvatne.exoplayer.ReactExoplayerView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.UIManagerHelper;

public final class RecoveryRequest implements Runnable {
  private final ReactContext context;
  private final int tag;
  private final String url;
  private final Callback callback;

  public RecoveryRequest(ReactContext context, int tag, String url, Callback callback) {
    this.context = context;
    this.tag = tag;
    this.url = url;
    this.callback = callback;
  }

  @Override
  public void run() {
    String state = "unavailable";
    try {
      UIManager manager = UIManagerHelper.getUIManagerForReactTag(context, tag);
      View view = manager != null ? manager.resolveView(tag) : null;
      if (view instanceof ReactExoplayerView) state = PlayerChoice.request(view, url);
      else state = "stale";
    } catch (Throwable ignored) {
    }
    // This sits outside the try, so the callback fires once per run. It receives "unavailable"
    // when the lookup or the request throws before a state is assigned.
    callback.invoke(state);
  }
}
