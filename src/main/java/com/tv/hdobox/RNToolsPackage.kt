/*
 * Registers the app's native pieces with React Native. View managers come from LiveBrowserManager.
 * The native modules are RNToolsManager and LivePerfModule, each constructed with the given React
 * context.
 */
package com.tv.hdobox

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

import java.util.ArrayList

class RNToolsPackage : ReactPackage {
    override fun createViewManagers(
            reactContext: ReactApplicationContext
    ): List<ViewManager<*, *>> = LiveBrowserManager.managers()

    override fun createNativeModules(
            reactContext: ReactApplicationContext
    ): List<NativeModule> {
        // A new list is built on every call, so each call to this method creates fresh module
        // instances.
        val modules: MutableList<NativeModule> = ArrayList()
        modules.add(RNToolsManager(reactContext))
        modules.add(LivePerfModule(reactContext))
        return modules
    }
}
