/*
 * Implements ThreadingManager on Android's main looper: coroutines use Dispatchers.Main, and
 * delayed or cross-thread work goes through one shared main-thread Handler.
 */
package net.norrorel.cm_sdk_android_v3.threading

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class MainThreadManager : ThreadingManager {

    override val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Created on first use and then shared by postDelayed and runOnMainThread, so both queue onto
     * the same main looper.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    override fun postDelayed(delayMillis: Long, action: () -> Unit) {
        mainHandler.postDelayed({ action() }, delayMillis)
    }

    override fun runOnMainThread(block: () -> Unit) {
        // Run directly when already on the main thread, otherwise hand it to the main looper
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }
}
