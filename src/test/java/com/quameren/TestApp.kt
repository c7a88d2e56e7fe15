package com.quameren

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pusherserver.PusherServerStandIn

/** Starts the app as its tests and example need it: with its Pusher client pointed at loopback. */
object TestApp {
    const val PUSHER_KEY = "YOUR_PUSHER_APP_KEY"
    const val PUSHER_SECRET = "stand-in-secret"

    val pusherServer by lazy {
        PusherServerStandIn(PUSHER_KEY, PUSHER_SECRET).also { System.setProperty("pusher.host", it.startOnLoopback()) }
    }

    fun start(): MainActivity {
        pusherServer
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    val MainActivity.dart: BinaryMessenger get() = flutterEngine!!.dartExecutor.binaryMessenger

    /** Runs the main looper until [done] holds or ten seconds pass; gives [done]'s last answer. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return done()
    }

    fun invoke(messenger: BinaryMessenger, channel: String, method: String, arguments: Any? = null) =
        messenger.invokeMethod(channel, method, arguments).also { reply -> idleUntil { reply.answered } }
}
