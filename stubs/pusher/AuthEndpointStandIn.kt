/*
 * Stand-in for the app's channel-auth endpoint, which is no part of this project: an HTTP server on
 * loopback that answers a form post of socket_id and channel_name with the private channel's auth
 * (the app key and the signature of "<socket_id>:<channel_name>" under the app secret), when the
 * request carries the header it was set up with, and with 403 otherwise.
 */
package pusherserver

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class AuthEndpointStandIn(key: String, secret: String, headerName: String, headerValue: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/auth") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split('&').associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val authorized = exchange.requestHeaders.getFirst(headerName) == headerValue
            val body = if (authorized) {
                val signature = PusherServerStandIn.sign(secret, "${form["socket_id"]}:${form["channel_name"]}")
                """{"auth":"$key:$signature"}"""
            } else {
                "Forbidden"
            }.toByteArray()
            exchange.sendResponseHeaders(if (authorized) 200 else 403, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/auth"

    fun stop() = server.stop(0)
}
