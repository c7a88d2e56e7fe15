/*
 * Walks through both of the app's channels and prints each reply and event instead of asserting.
 * Age signals come from an installed Play Store. The Pusher part stores auth for a loopback
 * endpoint, subscribes one public and one private channel, waits until the server counts both,
 * then publishes and triggers events, reads the socket id and unsubscribes.
 */
package com.quameren

import com.quameren.TestApp.dart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import playstore.PlayStoreStandIn
import pusherserver.AuthEndpointStandIn

/** The README's example: starts the app under Robolectric and plays its Dart side. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val app = TestApp.start()
        // Passing null for ageUpper leaves the upper bound out of the service's answer.
        PlayStoreStandIn.install(RuntimeEnvironment.getApplication(), 0, 18, null, "install-1", 1_700_000_000_000)
        val ageSignals = "com.quameren.age_signals_flutter"
        println("getAgeSignals -> " + TestApp.invoke(app.dart, ageSignals, "getAgeSignals"))
        println("getAgeRange -> " + TestApp.invoke(app.dart, ageSignals, "getAgeRange"))

        val auth = AuthEndpointStandIn(TestApp.PUSHER_KEY, TestApp.PUSHER_SECRET, "Authorization", "Bearer user-1")
        // Listening before any Pusher call lets the list also catch the subscription log lines,
        // which arrive as events.
        val events = app.dart.listen("com.quameren/pusher_client_stream")
        fun pusher(method: String, arguments: Map<String, Any>? = null) =
            println("$method $arguments -> " + TestApp.invoke(app.dart, "com.quameren/pusher_client", method, arguments))
        pusher("updateAuth", mapOf("url" to auth.url, "headers" to mapOf("Authorization" to "Bearer user-1")))
        pusher("subscribe", mapOf("channel" to "news"))
        pusher("subscribe", mapOf("channel" to "private-chat"))
        // Subscriptions finish on the client's own thread, so the example waits until the server
        // counts both before it publishes.
        TestApp.idleUntil { TestApp.pusherServer.subscriberCount("news") + TestApp.pusherServer.subscriberCount("private-chat") == 2 }
        TestApp.pusherServer.publish("news", "message-received", """{"text":"hello"}""")
        TestApp.idleUntil { events.any { (it as Map<*, *>)["eventName"] == "message-received" } }
        pusher("trigger", mapOf("eventName" to "client-typing", "data" to mapOf("user" to "1")))
        pusher("getSocketId")
        // The arguments name no channel, only privateChannel true; the wait below confirms that
        // private-chat has been left.
        pusher("unsubscribe", mapOf("privateChannel" to true))
        TestApp.idleUntil { TestApp.pusherServer.subscriberCount("private-chat") == 0 }
        events.forEach { println("event: $it") }
        auth.stop()
    }
}
