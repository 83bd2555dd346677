/*
 * Runnable that looks up a React view by tag and, when it is a ReactExoplayerView, passes
 * PlaybackRecovery.inspect for the given url to the callback; otherwise the callback receives a
 * short status string.
 */
package com.tv.hdobox.video;

import android.view.View;

import com.brentvatne.exoplayer.ReactExoplayerView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.UIManagerHelper;

/** Resolves a player view by React tag and passes its inspection result to the callback. */
public final class InspectRequest implements Runnable {
	private final ReactContext context;
	private final int tag;
	private final String url;
	private final Callback callback;

	public InspectRequest(ReactContext context, int tag, String url, Callback callback) {
		this.context = context;
		this.tag = tag;
		this.url = url;
		this.callback = callback;
	}

	@Override public void run() {
		// Stays "unavailable" if the lookup or the inspection throws; "stale" means the tag no
		// longer resolves to a player view.
		String result = "unavailable";
		try {
			UIManager manager = UIManagerHelper.getUIManagerForReactTag(context, tag);
			if (manager == null) {
				result = "stale";
			} else {
				View view = manager.resolveView(tag);
				if (view instanceof ReactExoplayerView) {
					result = PlaybackRecovery.inspect(view, url);
				} else {
					result = "stale";
				}
			}
		} catch (Throwable ignored) {
		}
		// Runs after the try block, so the callback is invoked on every path, including after an
		// exception.
		callback.invoke(result);
	}
}
