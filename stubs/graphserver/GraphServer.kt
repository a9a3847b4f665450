// Stand-in for the graph server (an ad and sign-in service, not rebuilt here): a plain HTTP server
// on loopback that answers the requests this library sends and keeps what it received.
package graphserver

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class GraphServer {
    /** Each request received, as method, path and its decoded parameters. */
    val received = CopyOnWriteArrayList<Triple<String, String, Map<String, String>>>()

    /** Permission name to status ("granted", "declined" or "expired") that me/permissions answers. */
    val permissions = linkedMapOf("public_profile" to "granted")

    /** While true every request is answered with an error. */
    @Volatile
    var failing = false

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to set as the graph address. */
    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery ?: exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val params = query.split('&').filter { it.contains('=') }.associate {
                val (key, value) = it.split('=', limit = 2)
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val path = exchange.requestURI.path
            received.add(Triple(exchange.requestMethod, path, params))
            val answer = when {
                failing -> JSONObject().put("error", JSONObject().put("message", "unavailable"))
                path.endsWith("/me/permissions") -> JSONObject().put("data", JSONArray(permissions.map { (name, status) ->
                    JSONObject().put("permission", name).put("status", status)
                }))
                path.endsWith("/oauth/access_token") ->
                    JSONObject().put("access_token", UUID.randomUUID().toString()).put("expires_in", 3600)
                else -> JSONObject().put("success", true)
            }
            val bytes = answer.toString().toByteArray()
            exchange.sendResponseHeaders(if (failing) 500 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}
