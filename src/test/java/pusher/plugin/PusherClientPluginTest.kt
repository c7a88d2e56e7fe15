/*
 * Runs the Pusher plugin end to end against TestApp's loopback server and a loopback auth endpoint
 * that accepts only "Bearer user-1". Each test starts an activity, calls the method channel as
 * Dart would, and reads what the event stream collects. Because the client works on its own
 * thread, every check waits with idleUntil. Events arrive as maps of eventName and data, and log
 * lines come under log-debug.
 */
package pusher.plugin

import com.quameren.MainActivity
import com.quameren.TestApp
import com.quameren.TestApp.dart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pusherserver.AuthEndpointStandIn

@RunWith(RobolectricTestRunner::class)
class PusherClientPluginTest {
    private val methods = "com.quameren/pusher_client"
    /**
     * Each test's endpoint listens on a fresh loopback port and is stopped after the test.
     */
    private val auth = AuthEndpointStandIn(TestApp.PUSHER_KEY, TestApp.PUSHER_SECRET, "Authorization", "Bearer user-1")
    private val server = TestApp.pusherServer

    @After
    fun stopAuth() = auth.stop()

    private fun MainActivity.call(method: String, arguments: Map<String, Any?>? = null) =
        TestApp.invoke(dart, methods, method, arguments)

    private fun MainActivity.events() = dart.listen("com.quameren/pusher_client_stream")

    /**
     * Waits up to ten seconds for an event equal to this pair; data is compared as a raw string,
     * so JSON text must match exactly.
     */
    private fun List<Any?>.has(eventName: String, data: String) = TestApp.idleUntil {
        any { it == mapOf("eventName" to eventName, "data" to data) }
    }

    /**
     * updateAuth has to come first, because a private subscribe asks the endpoint right away and
     * fails while no auth params are stored.
     */
    private fun MainActivity.subscribePrivate(channel: String, header: String = "Bearer user-1") {
        assertEquals(true, call("updateAuth", mapOf("url" to auth.url, "headers" to mapOf("Authorization" to header))).value)
        assertEquals(true, call("subscribe", mapOf("channel" to channel)).value)
    }

    @Test
    fun publicSubscribeReceivesPublishedEvents() {
        val app = TestApp.start()
        val events = app.events()
        assertEquals(true, app.call("subscribe", mapOf("channel" to "chat-public")).value)
        assertTrue(events.has("log-debug", "[Pusher] Subscribed to channel chat-public"))

        server.publish("chat-public", "message-received", """{"text":"hello"}""")
        assertTrue(events.has("message-received", """{"text":"hello"}"""))
    }

    @Test
    fun privateSubscribeTriggersClientEventsToOtherClients() {
        // The other client subscribes first, so a relayed client event has a receiver besides the
        // sender.
        val other = TestApp.start()
        other.subscribePrivate("private-chat-1")
        val app = TestApp.start()
        val events = app.events()
        app.subscribePrivate("private-chat-1")
        assertTrue(events.has("log-debug", "[Pusher] Subscribed to channel private-chat-1"))
        // Both clients must be counted by the server before the trigger, or the relay could find
        // no one to send to.
        assertTrue(TestApp.idleUntil { server.subscriberCount("private-chat-1") == 2 })

        assertEquals(true, app.call("trigger", mapOf("eventName" to "client-typing", "data" to mapOf("user" to "1"))).value)
        // The server relays only to the other client, and that client's events reach the same
        // shared PusherStreamHandler sink, which app's listen set last.
        assertTrue(events.has("client-typing", """{"user":"1"}"""))
    }

    @Test
    fun privateSubscribeNeedsAcceptedAuth() {
        val app = TestApp.start()
        val events = app.events()
        assertEquals(true, app.call("subscribe", mapOf("channel" to "private-chat-2")).value)
        // Without updateAuth the subscribe call still answers true, and the failure shows up only
        // as a log event.
        assertTrue(events.has("log-debug", "[Pusher] Authentication failed: No auth params, call updateAuth first"))
        // After the failed private subscription, trigger answers false.
        assertEquals(false, app.call("trigger", mapOf("eventName" to "client-typing", "data" to null)).value)

        app.subscribePrivate("private-chat-3", header = "Bearer someone-else")
        // The wrong header makes the endpoint answer 403, which counts as the second
        // authentication failure, so neither channel gains a subscriber.
        assertTrue(TestApp.idleUntil { events.count { (it as Map<*, *>)["data"].toString().startsWith("[Pusher] Authentication failed") } == 2 })
        assertEquals(0, server.subscriberCount("private-chat-2") + server.subscriberCount("private-chat-3"))
    }

    @Test
    fun unsubscribeLeavesTheServerWithoutTheClient() {
        val app = TestApp.start()
        app.subscribePrivate("private-chat-4")
        assertTrue(TestApp.idleUntil { server.subscriberCount("private-chat-4") == 1 })

        // unsubscribe takes the privateChannel flag rather than a channel name.
        assertEquals(true, app.call("unsubscribe", mapOf("privateChannel" to true)).value)
        assertTrue(TestApp.idleUntil { server.subscriberCount("private-chat-4") == 0 })
    }

    @Test
    fun getSocketIdGivesTheServersSocketId() {
        val app = TestApp.start()
        var socketId: Any? = null
        // The socket id exists only once the connection is set up, so the call is repeated until
        // the reply's map holds one.
        TestApp.idleUntil {
            socketId = (app.call("getSocketId").value as Map<*, *>)["socketId"]
            socketId != null
        }
        assertTrue(socketId in server.socketIdsConnected())
    }

    @Test
    fun badArgumentsAndUnknownMethodsAreErrors() {
        val app = TestApp.start()
        // Missing required arguments give the error code "bad args", while an unknown method such
        // as connect gives INVALID rather than notImplemented.
        assertEquals("bad args", app.call("subscribe", emptyMap()).errorCode)
        assertEquals("bad args", app.call("unsubscribe", emptyMap()).errorCode)
        assertEquals("bad args", app.call("updateAuth", mapOf("url" to auth.url)).errorCode)
        assertEquals("INVALID", app.call("connect").errorCode)
    }
}
