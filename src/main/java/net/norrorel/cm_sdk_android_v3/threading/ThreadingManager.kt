/*
 * Abstracts where work runs, so the main-thread implementation can be swapped for an immediate
 * one.
 */
package net.norrorel.cm_sdk_android_v3.threading

import kotlinx.coroutines.CoroutineScope

internal interface ThreadingManager {
    fun postDelayed(delayMillis: Long, action: () -> Unit)
    fun runOnMainThread(block: () -> Unit)
    val coroutineScope: CoroutineScope
}
