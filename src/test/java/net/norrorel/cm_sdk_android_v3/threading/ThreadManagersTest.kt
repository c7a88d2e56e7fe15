/*
 * Compares the two thread managers. MainThreadManager runs a block at once when called on the main
 * thread, posts it to the main looper when called from another thread, and holds back a delayed
 * block for the given milliseconds. TestThreadManager runs every block at once on the calling
 * thread.
 */
package net.norrorel.cm_sdk_android_v3.threading

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ThreadManagersTest {
    private val ran = mutableListOf<String>()

    @Test
    fun mainThreadManagerRunsOnTheMainThread() {
        val manager = MainThreadManager()
        manager.runOnMainThread { ran.add("main") }
        assertEquals(listOf("main"), ran)

        thread { manager.runOnMainThread { ran.add("other:" + (Looper.myLooper() == Looper.getMainLooper())) } }.join()
        // A block posted from the worker thread waits until the main looper is idled.
        assertEquals(listOf("main"), ran)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("main", "other:true"), ran)

        manager.postDelayed(500) { ran.add("delayed") }
        // At 499 of the 500 ms nothing delayed has run, and one more millisecond runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499))
        assertEquals(2, ran.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("delayed", ran.last())
    }

    @Test
    fun testThreadManagerRunsAtOnce() {
        val manager = TestThreadManager()
        manager.postDelayed(500) { ran.add("delayed") }
        thread { manager.runOnMainThread { ran.add("other:" + (Looper.myLooper() == Looper.getMainLooper())) } }.join()
        // Both blocks ran at once and in call order, the second one on the worker thread.
        assertEquals(listOf("delayed", "other:false"), ran)
    }
}
