package pusher.plugin

import android.os.Handler
import android.os.Looper
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent

/**
 * Listens to the public and private subscriptions and their bound events. Events arrive on the
 * client's own thread and reach the event channel on the main thread, in the shape DebugLog uses.
 */
object SubscriptionListener : PrivateChannelEventListener {
    override fun onEvent(event: PusherEvent) {
        Handler(Looper.getMainLooper()).post {
            PusherStreamHandler.getSink()?.success(
                mapOf(
                    Pair("eventName", event.eventName),
                    Pair("data", event.data)
                )
            )
        }
    }

    override fun onSubscriptionSucceeded(channelName: String) {
        DebugLog.log("[Pusher] Subscribed to channel $channelName")
    }

    override fun onAuthenticationFailure(message: String?, e: Exception?) {
        DebugLog.log("[Pusher] Authentication failed: $message")
    }
}
