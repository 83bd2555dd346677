/*
 * Exposes native functions to JavaScript under the module name RNToolsManager. Most methods
 * forward to other objects, such as audio preferences, playback UI and keys, device compatibility,
 * service accounts, the torrent engine and login handoff. Each answers through the React Native
 * Callback it is given. A few build their answer here from package info, resources or shared
 * preferences. Video recovery and inspection are queued on the UI thread as runnables instead of
 * running on the calling thread.
 */
package com.tv.hdobox

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.IllegalViewOperationException
import com.tv.hdobox.branding.LoginBranding
import com.tv.hdobox.torrent.EmbeddedTorrent
import com.tv.hdobox.video.AudioOutputPrefs
import com.tv.hdobox.video.InspectRequest
import com.tv.hdobox.video.LoadStats
import com.tv.hdobox.video.RecoveryRequest

class RNToolsManager(reactContext: ReactApplicationContext) :
        ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "RNToolsManager"
    }

    @ReactMethod
    fun getAppVersion(packageName: String, successCallback: Callback) {
        try {
            val packageInfo: PackageInfo? = getPackageInfo(packageName)
            if (packageInfo != null) {
                val versionCode = packageInfo.versionCode
                successCallback.invoke(versionCode)
            } else {
                successCallback.invoke("")
            }
        } catch (e: IllegalViewOperationException) {}
    }

    @ReactMethod
    fun setAudioDecodeOnDevice(
            enabled: Boolean,
            callback: Callback
    ) = AudioOutputPrefs.set(reactApplicationContext, enabled, callback)

    @ReactMethod
    fun getPublicBranding(callback: Callback) = callback.invoke(
        LoginBranding.forReact(reactApplicationContext)
    )

    @ReactMethod
    fun getAudioDecodeOnDevice(callback: Callback) =
            AudioOutputPrefs.get(reactApplicationContext, callback)

    @ReactMethod
    fun getPlaybackLoadStats(callback: Callback) = LoadStats.report(reactApplicationContext, callback)

    @ReactMethod
    fun getPlaybackMemory(callback: Callback) = PlaybackUi.memory(reactApplicationContext, callback)

    @ReactMethod
    fun getPlaybackCapabilities(calibrated: Boolean, callback: Callback) =
            DeviceCompatibility.get(reactApplicationContext, calibrated, callback)

    @ReactMethod
    fun recoverVideo(tag: Double, url: String, callback: Callback) {
            reactApplicationContext.runOnUiQueueThread(
                    RecoveryRequest(reactApplicationContext, tag.toInt(), url, callback)
            )
    }

    @ReactMethod
    fun inspectVideo(tag: Double, url: String, callback: Callback) {
            reactApplicationContext.runOnUiQueueThread(
                    InspectRequest(reactApplicationContext, tag.toInt(), url, callback)
            )
    }

    @ReactMethod
    fun getStartupProgressColor(callback: Callback) {
        val color =
                try {
                    val value =
                            reactApplicationContext.resources
                                    .getColor(
                                            reactApplicationContext.resources.getIdentifier(
                                                    "hdo_startup_progress_color",
                                                    "color",
                                                    reactApplicationContext.packageName
                                            )
                                    )
                                    .and(0xffffff)
                    "#%06X".format(value)
                } catch (exception: Exception) {
                    "#FF6600"
                }
        callback.invoke(color)
    }

    /**
     * The callback gets "" when no session token is stored.
     */
    @ReactMethod
    fun getSourceHubSession(callback: Callback) = callback.invoke(
        reactApplicationContext.getSharedPreferences("sourcehub_auth", Context.MODE_PRIVATE)
            .getString("session_token", "")
    )

    @ReactMethod
    fun getPanelBase(callback: Callback) = callback.invoke(KBConfig.getPanelBase())

    @ReactMethod
    fun loginLoadingReady() = LoginHandoff.loadingReady(currentActivity)

    @ReactMethod
    fun serviceAccounts(action: String, callback: Callback) =
            ServiceAccounts.command(reactApplicationContext, action, callback)

    @ReactMethod
    fun serviceSignIn(provider: String, callback: Callback) =
            ServiceSignIn.open(currentActivity, provider, callback)

    @ReactMethod
    fun setPlaybackControlsActive(enabled: Boolean) =
            PlaybackKeys.setActive(enabled, reactApplicationContext)

    @ReactMethod
    fun setSearchFocusTargets(searchId: Int, suggestionsId: String) =
            PlaybackUi.setSearch(searchId, suggestionsId)

    @ReactMethod
    fun setSeekFocusTarget(trackId: Int) = PlaybackUi.setSeekContext(trackId, reactApplicationContext)

    @ReactMethod
    fun focusNativeView(tag: Int, callback: Callback) = PlaybackUi.focusView(currentActivity, tag, callback)

    @ReactMethod
    fun startTorrentEngine(callback: Callback) = EmbeddedTorrent.start(reactApplicationContext, callback)

    /**
     * Returns null when the package manager is absent or the lookup throws. The usual case is a
     * package that is not installed. A null name makes the !! throw, and the same catch turns that
     * into null after printing the stack trace.
     */
    private fun getPackageInfo(packageName: String?): PackageInfo? {
        val packageManager: PackageManager? = reactApplicationContext.packageManager
        return try {
            packageManager?.getPackageInfo(packageName!!, 0)
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
    }
}
