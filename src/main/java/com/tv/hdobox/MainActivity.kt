/*
 * Hosts the React Native root component and wraps its lifecycle with login-handoff and
 * panel-verification steps. Key events pass through LivePerf, then PlaybackUi, then PlaybackKeys,
 * before React Native sees them.
 */
package com.tv.hdobox

import android.os.Bundle
import android.view.KeyEvent

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "hdotv_v4"

  override fun onCreate(savedInstanceState: Bundle?) {
    LoginHandoff.beforeMain(this)
    // Passes null instead of savedInstanceState, so no saved state is restored into the activity.
    super.onCreate(null)
    PanelTrust.onMainCreated(this)
    LoginHandoff.showMain(this)
  }

  override fun createReactActivityDelegate(): ReactActivityDelegate {
    // An unverified panel gets a plain delegate with a null component name, so the delegate has no
    // component to load.
    if (!PanelTrust.isVerified()) return ReactActivityDelegate(this, null)
    return DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    LivePerf.recordKey(event)
    // LivePerf records every key, while the first of these two handlers to return true consumes
    // the event.
    if (PlaybackUi.dispatch(this, event)) return true
    if (PlaybackKeys.dispatch(this, event)) return true
    return super.dispatchKeyEvent(event)
  }

  override fun onDestroy() {
    LoginHandoff.close(this)
    super.onDestroy()
  }
}
