package sync

/** The conversions waiting to be sent, and the response codes that decide what happens to them. */
object ConversionsQueue {
    val acceptedCodes = setOf(200, 202)
    /**
     * These codes re-queue a batch up to five times; other codes drop it.
     */
    val retryCodes = setOf(503, 504, 429)

    @Volatile
    var retryCount = 0

    /**
     * pendingEvents returns this list itself, so callers change the queue directly.
     */
    private val pending: MutableList<Any?> = ArrayList()

    fun pendingEvents() = pending
}

/** A client told of invalidated tables. */
class InvalidationClient
