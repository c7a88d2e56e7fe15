/*
 * Turns each connection state change and each connection error of the Pusher client into one
 * DebugLog line; the exception itself is not logged, and nothing is kept or retried.
 */
package pusher.plugin

import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionStateChange

/**
 * Logs the client's connection state changes and errors.
 */
object ConnectionListener : ConnectionEventListener {
    override fun onConnectionStateChange(change: ConnectionStateChange) {
        DebugLog.log("[Pusher] Connection state: ${change.previousState} -> ${change.currentState}")
    }

    override fun onError(message: String?, code: String?, e: Exception?) {
        DebugLog.log("[Pusher] Connection error: $message (code: $code)")
    }
}
