/*
 * Builds the JSON parameters of an activity request: the type's wire name, the anonymous id, the
 * tracking flag, and the attribution id and installer package when present.
 */
package activity

import android.content.Context
import attribution.AttributionIdentifiers
import org.json.JSONException
import org.json.JSONObject

enum class ActivityType(val wireName: String) {
    MOBILE_INSTALL_EVENT("MOBILE_APP_INSTALL"),
}

object ActivityParams {
    /** The parameters of an activity request of [type]. */
    @Throws(JSONException::class)
    fun build(type: ActivityType, ids: AttributionIdentifiers?, anonId: String, limited: Boolean, context: Context): JSONObject {
        val params = JSONObject()
        params.put("event", type.wireName)
        params.put("anon_id", anonId)
        // Tracking is reported enabled exactly when event usage is not limited.
        params.put("application_tracking_enabled", !limited)
        ids?.attributionId?.let { params.put("attribution", it) }
        ids?.installerPackage?.let { params.put("installer_package", it) }
        return params
    }
}
