package suggested

import facebook.GraphRequest
import java.util.Timer

/** Sends the screen's view tree for indexing while the timer runs. */
class ScreenIndexer {
    /**
     * Volatile, so a timer replaced on one thread is seen on the others.
     */
    @Volatile
    var timer: Timer? = null

    @Volatile
    var lastDigest: String? = null

    /** Executes [request] and keeps [digest] as the last one sent when it succeeded. */
    fun processRequest(request: GraphRequest, digest: String?) {
        // A failed send keeps the previous digest, so that tree is not counted as sent.
        if (request.executeAndWait().error == null) lastDigest = digest
    }

    companion object {
        const val TAG = "ScreenIndexer"
    }
}

/** The suggested-events feature, which the crash guard keys on. */
class SuggestedEvents
