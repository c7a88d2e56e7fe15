/*
 * Stand-in for the Flutter embedding's channels (io.flutter.plugin.common), which no registry here
 * serves: only the types and members that this project calls. There is no codec and no Dart: the
 * BinaryMessenger holds each channel's handler by name, and its invokeMethod and listen let a
 * caller play the Dart side.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** The Dart side calls [method] on [channel]; the handler may fill the reply later. */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** The Dart side listens on [channel]; the list receives each event in turn. */
    fun listen(channel: String, arguments: Any? = null): List<Any?> {
        val events = ArrayList<Any?>()
        streamHandlers.getValue(channel).onListen(arguments, EventChannel.EventSink { events.add(it) })
        return events
    }

    /** A method call's answer, as the Dart side would receive it. */
    class Reply : MethodChannel.Result {
        var answered = false
        var notImplemented = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null
        var errorDetails: Any? = null

        override fun success(result: Any?) = answer { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
            this.errorDetails = errorDetails
        }
        override fun notImplemented() = answer { notImplemented = true }

        private fun answer(fill: () -> Unit) {
            check(!answered) { "Reply already submitted" }
            fill()
            answered = true
        }

        override fun toString() = when {
            !answered -> "no reply yet"
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $errorMessage $errorDetails"
            else -> "success: $value"
        }
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /** The argument under [key] of a map of arguments, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) = messenger.setStreamHandler(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }
}
