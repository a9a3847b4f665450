package codeless

import android.widget.EditText
import java.util.Collections
import java.util.WeakHashMap

/** The text fields being tracked. */
class ViewTracker {
    /**
     * Weak keys let fields be collected with their views; adding one twice keeps one entry.
     */
    val tracked: MutableSet<EditText> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /** Starts tracking [editText], once. */
    fun track(editText: EditText) {
        tracked.add(editText)
    }
}
