package crashshield

import android.util.Log
import java.util.Collections
import java.util.WeakHashMap

/** Remembers the objects whose code has crashed, so that their work is skipped from then on. */
object CrashShieldHandler {
    /**
     * Weak keys drop crashed objects once unreachable; a marked class stays marked while it is
     * loaded.
     */
    val crashing: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    fun isObjectCrashing(o: Any) = o in crashing

    fun handleThrowable(o: Any, t: Throwable) {
        // Marked before logging, so the mark holds even if logging throws.
        crashing.add(o)
        Log.e("CrashShieldHandler", "Crash in $o", t)
    }
}
