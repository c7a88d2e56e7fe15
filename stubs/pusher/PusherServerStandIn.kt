/*
 * Stand-in for the Pusher server, which this machine can't reach: a small working server of the
 * Pusher protocol (version 7, JSON text frames over a WebSocket at /app/<key>) on loopback. It
 * gives each connection a socket id, subscribes public channels, and private ones whose signature
 * matches the app secret, answers ping, relays client events to the channel's other subscribers,
 * and lets its caller publish a server event to a channel.
 */
package pusherserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class PusherServerStandIn(private val key: String, private val secret: String) :
    WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
    private val started = CountDownLatch(1)
    private val nextId = AtomicInteger(1)
    private val socketIds = ConcurrentHashMap<WebSocket, String>()
    private val channels = ConcurrentHashMap<String, MutableSet<WebSocket>>()

    /** Starts the server and gives its address as host:port. */
    fun startOnLoopback(): String {
        start()
        check(started.await(10, TimeUnit.SECONDS)) { "Pusher stand-in did not start" }
        return "127.0.0.1:$port"
    }

    fun socketIdsConnected(): Collection<String> = socketIds.values

    fun subscriberCount(channel: String) = channels[channel]?.size ?: 0

    /** Sends a server event to every subscriber of [channel]. */
    fun publish(channel: String, event: String, data: String) {
        val message = event(event, data).apply { addProperty("channel", channel) }.toString()
        channels[channel]?.forEach { it.send(message) }
    }

    override fun onStart() = started.countDown()

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (handshake.resourceDescriptor.substringBefore('?') != "/app/$key") return conn.close(4001, "App key not found")
        val socketId = "${nextId.getAndIncrement()}.${System.nanoTime() % 1000000}"
        socketIds[conn] = socketId
        conn.send(event("pusher:connection_established", """{"socket_id":"$socketId","activity_timeout":120}""").toString())
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val json = JsonParser.parseString(message).asJsonObject
        val name = json.get("event").asString
        val data = json.get("data")
        when {
            name == "pusher:ping" -> conn.send(event("pusher:pong", "{}").toString())
            name == "pusher:subscribe" -> subscribe(conn, data.asJsonObject)
            name == "pusher:unsubscribe" -> channels[data.asJsonObject.get("channel").asString]?.remove(conn)
            name.startsWith("client-") -> {
                val channel = json.get("channel").asString
                val relayed = event(name, if (data.isJsonPrimitive) data.asString else data.toString())
                    .apply { addProperty("channel", channel) }.toString()
                if (channel.startsWith("private-") && channels[channel]?.contains(conn) == true) {
                    channels[channel]?.filter { it != conn }?.forEach { it.send(relayed) }
                }
            }
        }
    }

    private fun subscribe(conn: WebSocket, data: JsonObject) {
        val channel = data.get("channel").asString
        if (channel.startsWith("private-")) {
            val expected = "$key:${sign(secret, "${socketIds[conn]}:$channel")}"
            if (data.get("auth")?.asString != expected) {
                return conn.send(event("pusher:error", """{"code":4009,"message":"Invalid signature for $channel"}""").toString())
            }
        }
        channels.getOrPut(channel) { ConcurrentHashMap.newKeySet() }.add(conn)
        conn.send(event("pusher_internal:subscription_succeeded", "{}").apply { addProperty("channel", channel) }.toString())
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        socketIds.remove(conn)
        channels.values.forEach { it.remove(conn) }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {}

    private fun event(name: String, data: String) = JsonObject().apply {
        addProperty("event", name)
        addProperty("data", data)
    }

    companion object {
        /** The hex HMAC-SHA256 of [text] under [secret], as a private channel's auth carries it. */
        fun sign(secret: String, text: String): String {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
