package appevents

import android.os.Bundle
import attribution.AttributionIdentifiers
import java.io.Serializable
import org.json.JSONObject

/** The access token and application id that events are sent with. */
data class AccessTokenAppIdPair(val accessTokenString: String?, val applicationId: String) : Serializable

/** One logged event: its name and parameters, kept as the JSON that is sent. */
class AppEvent(val name: String, parameters: Bundle?, val isImplicit: Boolean) : Serializable {
    /**
     * Built once and kept as a string, so the event stays Serializable; every parameter value is
     * stored as its toString(), e.g. 3 becomes "3".
     */
    private val json: String = JSONObject().apply {
        put("_eventName", name)
        parameters?.keySet()?.forEach { put(it, parameters.get(it).toString()) }
        if (isImplicit) put("_implicitlyLogged", "1")
    }.toString()

    /**
     * Parses a fresh object on each call, so changing the result never changes the stored event.
     */
    fun toJson() = JSONObject(json)
}

/** The events waiting to be sent for one pair, with the identifiers they are sent with. */
class SessionEventsState(val ids: AttributionIdentifiers, val anonId: String) {
    val events = ArrayList<AppEvent>()

    /**
     * Only additions lock on this state; events itself is a plain list.
     */
    @Synchronized
    fun addEvent(event: AppEvent) {
        events.add(event)
    }
}

/** Events kept on disk, by pair. */
class PersistedEvents : Serializable {
    /**
     * Keyed by pair; the data class compares token and application id by value.
     */
    val events = HashMap<AccessTokenAppIdPair, MutableList<AppEvent>>()
}

enum class FlushReason { EVENT_THRESHOLD, TIMER }
