/*
 * Queues events per token and application pair and posts them: flush swaps in an empty collection,
 * then sends one activities request per pair, and the timer path reaches flush through
 * flushRunnable on the single-thread scheduler.
 */
package appevents

import core.Adapter
import facebook.GraphRequest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import org.json.JSONArray
import org.json.JSONObject

/** The events waiting to be sent, and their flushing. */
object EventQueue {
    @Volatile
    var collection = Adapter(13, 0)

    val scheduler = Executors.newSingleThreadScheduledExecutor()

    @Volatile
    var scheduledFlush: ScheduledFuture<*>? = null

    val flushRunnable = Runnable {
        // Cleared first, so after a timer run no flush counts as scheduled.
        scheduledFlush = null
        flush(FlushReason.TIMER)
    }

    /** Takes the collection and posts each pair's events to {applicationId}/activities, one request a pair. */
    fun flush(reason: FlushReason) {
        // Swapped under the object lock, so later readers of collection get the fresh one while
        // the taken one is posted.
        val taken = synchronized(this) { collection.also { collection = Adapter(13, 0) } }
        synchronized(taken) {
            for (pair in taken.getKeys()) {
                val events = JSONArray()
                taken.getStateFor(pair)?.events?.forEach { events.put(it.toJson()) }
                val params = JSONObject().put("event", "CUSTOM_APP_EVENTS").put("custom_events", events)
                    .put("flush_reason", reason.name)
                GraphRequest("${pair.applicationId}/activities", "POST", params, pair.accessTokenString, null).executeAndWait()
            }
        }
    }
}
