package facebook

import android.util.Pair
import app.dispatch.DispatchRunnable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject

/** A request to the graph: [method] on [path] with [params], sent with the access token. */
class GraphRequest(
    val path: String,
    val method: String,
    val params: JSONObject?,
    val accessToken: String?,
    val callback: RequestCallback?,
) {
    /** Sends the request to [Sdk.graphAddress] and waits for the answer. */
    fun executeAndWait(): GraphResult {
        // Params and token form one URL-encoded string: the query for GET, the request body
        // otherwise.
        val query = buildList {
            // Each value is sent as its toString(), so nested objects go as JSON text.
            params?.keys()?.forEach { add(it to params.get(it).toString()) }
            // The token goes last, as access_token; with no token it is left out.
            accessToken?.let { add("access_token" to it) }
        }.joinToString("&") { (key, value) -> URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") }
        return try {
            // GET appends "?" and the query even when the query is empty.
            val url = URL("${Sdk.graphAddress}/$path" + if (method == "GET") "?$query" else "")
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = method
            if (method != "GET") {
                connection.doOutput = true
                connection.outputStream.use { it.write(query.toByteArray()) }
            }
            // Codes of 400 and up are read from errorStream, where inputStream would throw.
            val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
            val json = JSONObject(stream.bufferedReader().use { it.readText() })
            // A graph error message wins; failing that, a code of 400 or above yields e.g. "HTTP
            // 503"; success leaves error null.
            GraphResult(json, json.optJSONObject("error")?.optString("message") ?: if (connection.responseCode < 400) null else "HTTP ${connection.responseCode}")
        } catch (ex: IOException) {
            // Network and parse failures never escape: they return null json with the exception
            // text.
            GraphResult(null, ex.toString())
        } catch (ex: JSONException) {
            GraphResult(null, ex.toString())
        }
    }
}

/** The graph's answer; [error] is null on success. */
class GraphResult(val json: JSONObject?, val error: String?)

fun interface RequestCallback {
    fun onCompleted(result: GraphResult)
}

/** Requests run together; the token refresh callbacks are applied once all have answered. */
class RequestBatch(val requests: List<GraphRequest>) {
    val callbacks = ArrayList<TokenRefreshCallback>()

    /** Executes each request, then hands the request callbacks with their results to task 14. */
    fun run() {
        // Callbacks are collected and run only after every request has answered.
        val completed = ArrayList<Pair<RequestCallback, GraphResult>>()
        for (request in requests) {
            val result = request.executeAndWait()
            // A request without a callback still runs but adds no entry.
            request.callback?.let { completed.add(Pair(it, result)) }
        }
        DispatchRunnable(14, completed, this).run()
    }
}
