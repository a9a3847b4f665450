/*
 * Shortcuts to the shared manager's current token and to POST requests, which are sent with the
 * token string, or with none when the token is null.
 */
package requests

import facebook.GraphRequest
import facebook.RequestCallback
import facebook.SessionToken
import facebook.TokenManager
import org.json.JSONObject

object SdkHelpers {
    fun currentToken() = TokenManager.helpers.tokenManager().currentToken

    fun newPostRequest(token: SessionToken?, path: String, params: JSONObject?, callback: RequestCallback?) =
        GraphRequest(path, "POST", params, token?.token, callback)
}
