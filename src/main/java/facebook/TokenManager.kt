/*
 * Keeps the shared current access token and refreshes it. refresh builds a permissions request and
 * a token-extend request whose callbacks fill one TokenRefreshCallback. RequestBatch then runs
 * both and passes that callback on with the completed results. The refreshing flag admits one
 * refresh at a time.
 */
package facebook

import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/** An access token and what was granted with it. */
class SessionToken(
    val token: String,
    val applicationId: String,
    val userId: String,
    val permissions: Set<String>,
    val declinedPermissions: Set<String>,
    val expiredPermissions: Set<String>,
    val source: String?,
    val expires: Date,
    val lastRefresh: Date,
    val dataAccessExpiration: Date,
    val graphDomain: String?,
)

/** What the token-extend request answered. */
class RefreshResult {
    var accessToken: String? = null
    /**
     * Absolute expiry in seconds; optInt leaves 0 when the answer lacks the key.
     */
    var expiresAt = 0
    var expiresIn = 0
    /**
     * Stays null unless the answer had the key, so absence differs from 0.
     */
    var dataAccessExpirationTime: Long? = null
    var graphDomain: String? = null
}

/** What one refresh of [token] gathers from its batch. */
class TokenRefreshCallback(val token: SessionToken, val manager: TokenManager) {
    val refreshResult = RefreshResult()
    /**
     * Set only when the permissions answer had a data array, so empty sets from a failed call can
     * be told apart.
     */
    val permissionsCallSucceeded = AtomicBoolean(false)
    val permissions = HashSet<String>()
    val declinedPermissions = HashSet<String>()
    val expiredPermissions = HashSet<String>()
}

class TokenManager {
    @Volatile
    var currentToken: SessionToken? = null
        private set

    val refreshing = AtomicBoolean(false)

    /** Makes [token] current; [save] asks for it to be kept, which this manager does in memory. */
    fun setCurrentToken(token: SessionToken?, save: Boolean) {
        currentToken = token
    }

    /** With a current token and no refresh running, asks the graph for its permissions and a new token. */
    fun refresh() {
        val token = currentToken ?: return
        // Atomic check-and-set: while a refresh runs, further calls return without sending
        // anything.
        if (!refreshing.compareAndSet(false, true)) return
        val refresh = TokenRefreshCallback(token, this)
        val permissionsRequest = GraphRequest("me/permissions", "GET", null, token.token) { result ->
            val data = result.json?.optJSONArray("data") ?: return@GraphRequest
            refresh.permissionsCallSucceeded.set(true)
            for (i in 0 until data.length()) {
                val item = data.getJSONObject(i)
                // Files each permission by its status; other statuses give null and are dropped.
                // Example: {permission: email, status: declined} adds email to
                // declinedPermissions.
                when (item.optString("status")) {
                    "granted" -> refresh.permissions
                    "declined" -> refresh.declinedPermissions
                    "expired" -> refresh.expiredPermissions
                    else -> null
                }?.add(item.optString("permission"))
            }
        }
        val params = JSONObject().put("grant_type", "fb_extend_sso_token").put("client_id", token.applicationId)
        val extendRequest = GraphRequest("oauth/access_token", "GET", params, token.token) { result ->
            val json = result.json ?: return@GraphRequest
            // A missing or empty access_token is kept as null.
            refresh.refreshResult.accessToken = json.optString("access_token").ifEmpty { null }
            refresh.refreshResult.expiresAt = json.optInt("expires_at")
            refresh.refreshResult.expiresIn = json.optInt("expires_in")
            if (json.has("data_access_expiration_time")) {
                refresh.refreshResult.dataAccessExpirationTime = json.getLong("data_access_expiration_time")
            }
            refresh.refreshResult.graphDomain = json.optString("graph_domain").ifEmpty { null }
        }
        // One batch, permissions first, so the server receives them in that order.
        val batch = RequestBatch(listOf(permissionsRequest, extendRequest))
        batch.callbacks.add(refresh)
        batch.run()
    }

    companion object helpers {
        /**
         * Created once with the companion; every tokenManager call returns this instance.
         */
        private val manager = TokenManager()

        /** The one manager. */
        fun tokenManager() = manager
    }
}
