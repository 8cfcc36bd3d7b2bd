// Stand-in for the Appodeal ad SDK: an ad service is not rebuilt here. It shows no ads; it keeps
// which ad types were initialised and their auto-cache switch, and reports no initialisation error.
package com.appodeal.ads

import android.app.Activity

object Appodeal {
    private var initialized = 0
    private var autoCacheOff = 0

    fun interface ApdInitializationCallback {
        fun onInitializationFinished(errors: List<Throwable>?)
    }

    @JvmStatic
    fun initialize(activity: Activity, appKey: String, adTypes: Int, callback: ApdInitializationCallback) {
        initialized = initialized or adTypes
        callback.onInitializationFinished(null)
    }

    @JvmStatic
    fun setAutoCache(adTypes: Int, autoCache: Boolean) {
        autoCacheOff = if (autoCache) autoCacheOff and adTypes.inv() else autoCacheOff or adTypes
    }

    @JvmStatic
    fun isInitialized(adType: Int): Boolean = initialized and adType == adType

    @JvmStatic
    fun isAutoCacheEnabled(adType: Int): Boolean = autoCacheOff and adType == 0
}
