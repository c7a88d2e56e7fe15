package pusher.plugin

import com.pusher.client.AuthorizationFailureException
import com.pusher.client.Authorizer
import com.pusher.client.util.HttpAuthorizer

/**
 * The client's authorizer for private channels: it hands on to an HttpAuthorizer with the params
 * that updateAuth stored last, and fails while none are stored.
 */
class AuthStore : Authorizer {
    // Set on the main thread, read on the client's own thread.
    @Volatile
    private var params: AuthParams? = null

    fun setParams(params: AuthParams) {
        this.params = params
    }

    override fun authorize(channelName: String, socketId: String): String {
        val current = params ?: throw AuthorizationFailureException("No auth params, call updateAuth first")
        return HttpAuthorizer(current.url).apply { setHeaders(current.headers) }.authorize(channelName, socketId)
    }
}
