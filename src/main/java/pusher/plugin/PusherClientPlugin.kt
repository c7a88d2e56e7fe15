/*
 * Bridges Flutter to a Pusher client. setupChannels registers a method channel whose calls
 * handleMethodCall routes to subscribe, unsubscribe, trigger, updateAuth and getSocketId, plus an
 * event channel served by PusherStreamHandler. init builds and connects the client, with authData
 * as its authorizer and ConnectionListener bound to connection states. One public and one private
 * channel are tracked in publicChannel and privateChannel. Every handler answers its Result
 * exactly once.
 */
package pusher.plugin

import androidx.annotation.NonNull
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.PrivateChannel
import com.pusher.client.connection.ConnectionState
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PusherClientPlugin {

    /**
     * Holds the last public channel requested through subscribe. It is kept after unsubscribe, so
     * its isSubscribed flag, not a null check, shows whether it is live.
     */
    private var publicChannel: Channel? = null
    private var privateChannel: PrivateChannel? = null
    private val authData: AuthStore = AuthStore()
    private val pusher: Pusher

    init {
        val options = PusherOptions()
        options.setAuthorizer(authData)
        // The setting pusher.host (host:port) points the client at that server, without TLS.
        System.getProperty("pusher.host")?.let {
            options.setHost(it.substringBeforeLast(':')).setWsPort(it.substringAfterLast(':').toInt()).setUseTLS(false)
        }
        pusher = Pusher("YOUR_PUSHER_APP_KEY", options)

        pusher.connect()
        pusher.connection.bind(ConnectionState.CONNECTING, ConnectionListener)
        pusher.connection.bind(ConnectionState.CONNECTED, ConnectionListener)
        pusher.connection.bind(ConnectionState.DISCONNECTED, ConnectionListener)
        pusher.connection.bind(ConnectionState.DISCONNECTING, ConnectionListener)
        pusher.connection.bind(ConnectionState.RECONNECTING, ConnectionListener)
        pusher.connection.bind(ConnectionState.ALL, ConnectionListener)
    }

    private fun getSocketId(@Suppress("UNUSED_PARAMETER") call: MethodCall, result: Result) {
        result.success(mapOf("socketId" to pusher.connection.socketId))
    }

    /**
     * Routes by method name. Any unknown name gets an INVALID error.
     */
    private fun handleMethodCall(call: MethodCall, result: Result) =
        when (call.method) {
            "subscribe" -> subscribe(call, result)
            "updateAuth" -> updateAuth(call, result)
            "unsubscribe" -> unsubscribe(call, result)
            "getSocketId" -> getSocketId(call, result)
            "trigger" -> trigger(call, result)
            else -> result.error("INVALID", "Invalid call method: ${call.method}", null)
        }

    private fun subscribe(call: MethodCall, result: Result) {
        DebugLog.log("[Pusher] Attempt to subscribe to channel")
        call.argument<String>("channel")?.let {
            // The channel label lets the early returns skip the rest of this block while still
            // reaching result.success(true), so an already-subscribed channel also reports true.
            run channel@{
                // The private- prefix picks the private slot: "private-chat" goes here, and "chat"
                // goes to the public branch.
                if (it.startsWith("private-")) {
                    if (privateChannel?.name == it && privateChannel?.isSubscribed == true) {
                        DebugLog.log("Already subscribed to $it")
                        return@channel
                    }

                    // Try loading the channel
                    val existingChannel = pusher.getPrivateChannel(it)
                    // Already subscribed
                    if (existingChannel?.isSubscribed == true) {
                        // Adopts the client's existing subscription without unsubscribing the
                        // channel previously held in privateChannel.
                        privateChannel = existingChannel
                        return@channel
                    }

                    // Not already subscribed, attempt to subscribe
                    unsubscribeChannel(privateChannel)
                    // SubscriptionListener receives both the subscription outcome and the
                    // client-typing and client-seen events.
                    privateChannel = pusher.subscribePrivate(it, SubscriptionListener).apply {
                        bind("client-typing", SubscriptionListener)
                        bind("client-seen", SubscriptionListener)
                    }
                } else {
                    if (publicChannel?.name == it && publicChannel?.isSubscribed == true) {
                        DebugLog.log("Already subscribed to $it")
                        return@channel
                    }

                    // Try loading the channel
                    val existingChannel = pusher.getChannel(it)
                    // Already subscribed
                    if (existingChannel?.isSubscribed == true) {
                        publicChannel = existingChannel
                        return@channel
                    }

                    // Not already subscribed, attempt to subscribe
                    unsubscribeChannel(publicChannel)
                    // The public channel gets the message and relationship events instead of the
                    // client events.
                    publicChannel = pusher.subscribe(it, SubscriptionListener).apply {
                        bind("message-received", SubscriptionListener)
                        bind("message-meta", SubscriptionListener)
                        bind("relationship-received", SubscriptionListener)
                    }
                }
            }
            result.success(true)
        } ?: run {
            result.error("bad args", "missing channel", null)
        }
    }

    private fun trigger(call: MethodCall, result: Result) {
        val eventName: String? = call.argument("eventName")
        val data = call.argument<Map<String, String>>("data")
        // A null data argument encodes as {}. A map of text to hi becomes the JSON string
        // {"text":"hi"}.
        val dataString: String = Json.encodeToString<Map<String, String>>(data.orEmpty())
        // Read into a local so that the null check and the isSubscribed check apply to the same
        // instance that triggers.
        val channel = privateChannel
        val triggered = if (channel != null && channel.isSubscribed) {
            channel.trigger(eventName, dataString)
            DebugLog.log("trigger event: $eventName data: $dataString")
            true
        } else {
            DebugLog.log("Could not trigger event: $eventName, channel is null or not subscribed")
            false
        }

        result.success(triggered)
    }

    private fun unsubscribe(call: MethodCall, result: Result) {
        call.argument<Boolean>("privateChannel")?.let { isPrivateChannel ->
            DebugLog.log("Unbinding channel. isPrivateChannel: $isPrivateChannel")

            // The field is not cleared afterwards, and a null slot still yields success.
            val channelToUnbind = if (isPrivateChannel) privateChannel else publicChannel;

            unsubscribeChannel(channelToUnbind);

            result.success(true)
        } ?: run {
            result.error("bad args", "missing 'privateChannel'", null)
        }
    }

    /**
     * Null is a no-op. Unsubscribing goes through the client by channel name.
     */
    private fun unsubscribeChannel(channel: Channel?) {
        if (channel != null) {
            if (channel.isSubscribed) {
                // Channel is subscribed
                DebugLog.log("[Pusher] Unsubscribing from channel ${channel.name}")
                pusher.unsubscribe(channel.name)
            } else {
                // Channel is unsubscribed
                DebugLog.log("[Pusher] Attempt to unsubscribe from channel ${channel.name}, but not subscribed")
            }
        }
    }

    private fun updateAuth(call: MethodCall, result: Result) {
        val url = call.argument<String>("url")
        val headers = call.argument<Map<String, String>>("headers")
        // Both url and headers must be present; a partial update changes nothing.
        if (url != null && headers != null) {
            val authParams = AuthParams(url, headers)
            // authData is the authorizer given to PusherOptions in init, so the new params are
            // held by the object the client was configured to authorize with.
            authData.setParams(authParams)
            DebugLog.log("[updateAuth] updated auth params")
            result.success(true)
        } else {
            result.error("bad args", "missing params for updateAuth", null)
        }
    }

    /**
     * Both channel names must match the Dart side. The event channel's handler is the sink source
     * that DebugLog writes to.
     */
    fun setupChannels(@NonNull flutterEngine: FlutterEngine) {
        val methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.quameren/pusher_client")
        methodChannel.setMethodCallHandler { call, result -> handleMethodCall(call, result) }

        val eventChannel = EventChannel(flutterEngine.dartExecutor.binaryMessenger, "com.quameren/pusher_client_stream")
        eventChannel.setStreamHandler(PusherStreamHandler)
    }
}
