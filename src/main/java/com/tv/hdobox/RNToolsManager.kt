package com.tv.hdobox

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

    /**
     * The callback receives the integer versionCode, or "" when the package is missing or the
     * lookup fails.
     */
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
            promise: Callback
    ) = AudioOutputPrefs.set(reactApplicationContext, enabled, promise)

    @ReactMethod
    fun getPublicBranding(callback: Callback) = callback.invoke(
        LoginBranding.forReact(reactApplicationContext)
    )

    @ReactMethod
    fun getAudioDecodeOnDevice(promise: Callback) =
            AudioOutputPrefs.get(reactApplicationContext, promise)

    @ReactMethod
    fun getPlaybackLoadStats(promise: Callback) = LoadStats.report(reactApplicationContext, promise)

    @ReactMethod
    fun getPlaybackMemory(promise: Callback) = PlaybackUi.memory(reactApplicationContext, promise)

    @ReactMethod
    fun getPlaybackCapabilities(calibrated: Boolean, promise: Callback) =
            DeviceCompatibility.get(reactApplicationContext, calibrated, promise)

    /**
     * JS numbers arrive as Double, and toInt() truncates the fraction. The request runs on the UI
     * queue thread, so its callback fires from there.
     */
    @ReactMethod
    fun recoverVideo(token: Double, playerId: String, promise: Callback) {
            reactApplicationContext.runOnUiQueueThread(
                    RecoveryRequest(reactApplicationContext, token.toInt(), playerId, promise)
            )
    }

    @ReactMethod
    fun inspectVideo(token: Double, playerId: String, promise: Callback) {
            reactApplicationContext.runOnUiQueueThread(
                    InspectRequest(reactApplicationContext, token.toInt(), playerId, promise)
            )
    }

    /**
     * The resource is looked up by name. If it is missing, the id is 0, getColor throws and
     * "#FF6600" is used. Masking with 0xffffff drops alpha, so 0xFF3366CC becomes "#3366CC".
     */
    @ReactMethod
    fun getStartupProgressColor(promise: Callback) {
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
        promise.invoke(color)
    }

    /**
     * Mode 0 is private to this app. The callback gets "" when no session token is stored.
     */
    @ReactMethod
    fun getSourceHubSession(callback: Callback) = callback.invoke(
        reactApplicationContext.getSharedPreferences("sourcehub_auth", 0)
            .getString("session_token", "")
    )

    @ReactMethod
    fun getPanelBase(callback: Callback) = callback.invoke(KBConfig.getPanelBase())

    /**
     * currentActivity can be null when no activity is attached, and it is passed through
     * unchanged.
     */
    @ReactMethod
    fun loginLoadingReady() = LoginHandoff.loadingReady(currentActivity)

    @ReactMethod
    fun serviceAccounts(action: String, callback: Callback) =
            ServiceAccounts.command(reactApplicationContext, action, callback)

    @ReactMethod
    fun serviceSignIn(provider: String, callback: Callback) =
            ServiceSignIn.open(currentActivity, provider, callback)

    /**
     * Toggles whether PlaybackKeys handles keys in MainActivity.dispatchKeyEvent.
     */
    @ReactMethod
    fun setPlaybackControlsActive(enabled: Boolean) =
            PlaybackKeys.setActive(enabled, reactApplicationContext)

    @ReactMethod
    fun setSearchFocusTargets(searchId: Int, suggestionsId: String) =
            PlaybackUi.setSearch(searchId, suggestionsId)

    @ReactMethod
    fun setSeekFocusTarget(trackId: Int) = PlaybackUi.setSeekContext(trackId, reactApplicationContext)

    @ReactMethod
    fun focusNativeView(tag: Int, anchor: Callback) = PlaybackUi.focusView(currentActivity, tag, anchor)

    @ReactMethod
    fun startTorrentEngine(promise: Callback) = EmbeddedTorrent.start(reactApplicationContext, promise)

    /**
     * A null name throws at !! and is caught, so it yields null just like an uninstalled package.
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
