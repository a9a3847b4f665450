// Stand-in for the work library's constraint tracker: a() hands the tracker's current state to
// each listener.
package androidx.work.impl.constraints.trackers

class ConstraintTracker<T>(var state: T) {
    fun interface Listener<T> {
        fun onConstraintChanged(state: T)
    }

    companion object {
        @JvmStatic
        fun a(listeners: List<*>, tracker: ConstraintTracker<*>) {
            for (listener in listeners) {
                @Suppress("UNCHECKED_CAST")
                (listener as Listener<Any?>).onConstraintChanged(tracker.state)
            }
        }
    }
}
