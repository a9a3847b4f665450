// Stand-in for the app-indexing helpers: m() makes the request that posts a view tree to
// {appId}/app_indexing, y() reads the stored install referrer.
package io.sentry.hints

import android.content.Context
import facebook.GraphRequest
import facebook.Sdk
import facebook.SessionToken
import org.json.JSONObject

object i_2 {
    @JvmStatic
    fun m(tree: String, token: SessionToken?, appId: String) =
        GraphRequest("$appId/app_indexing", "POST", JSONObject().put("tree", tree).put("platform", "android"), token?.token, null)

    @JvmStatic
    fun y(): String? = Sdk.applicationContext()
        .getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
        .getString("install_referrer", null)
}
