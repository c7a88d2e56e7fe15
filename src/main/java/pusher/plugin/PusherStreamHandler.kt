package pusher.plugin

import io.flutter.plugin.common.EventChannel

/**
 * The event channel's stream handler: it keeps the sink of the current listener, which DebugLog
 * and SubscriptionListener send their events to on the main thread.
 */
object PusherStreamHandler : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    /** The current listener's sink, or null when none listens. */
    fun getSink(): EventChannel.EventSink? = eventSink

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }
}
