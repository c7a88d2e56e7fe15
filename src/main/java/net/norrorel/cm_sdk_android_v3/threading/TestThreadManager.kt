/*
 * Runs all work synchronously on the caller's thread, and the Unconfined scope starts coroutines
 * there too.
 */
package net.norrorel.cm_sdk_android_v3.threading

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal class TestThreadManager : ThreadingManager {
    override fun postDelayed(delayMillis: Long, action: () -> Unit) {
        // Runs at once; delayMillis is ignored.
        action()
    }

    override fun runOnMainThread(block: () -> Unit) {
        block()
    }

    override val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Unconfined)
}
