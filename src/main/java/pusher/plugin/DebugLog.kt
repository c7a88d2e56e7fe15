/*
 * Logs a message under tag CM and forwards it through PusherStreamHandler's sink as a log-debug
 * event.
 */
package pusher.plugin

import android.os.Handler
import android.os.Looper
import android.util.Log

object DebugLog {
    fun log(msg: String) {
        Log.d("CM", msg)
        // Post this to the Flutter logs as well
        val handler = Handler(Looper.getMainLooper())
        // The sink call is posted to the main looper's thread.
        handler.post {
            postLogToFlutter(msg)
        }
    }

    private fun postLogToFlutter(msg: String) {
        PusherStreamHandler.getSink()?.success(
            mapOf(
                Pair("eventName", "log-debug"),
                Pair("data", msg)
            )
        )
    }
}
