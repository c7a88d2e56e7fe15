package pusher.plugin

/**
 * What updateAuth stores: the app's channel-auth endpoint and the headers to send it.
 */
data class AuthParams(val url: String, val headers: Map<String, String>)
