package tasks

/** A task's state. */
class TaskState(@Volatile var finished: Boolean = false) {
    fun isFinished() = finished
}

/** Holds a task's state. */
class TaskHandle(@JvmField var state: Any?)

/** A task: its start action, the handle of its state and its key. */
class TaskEntry(val start: Runnable, val handle: TaskHandle?, private val key: Any?) {
    fun key() = key
}

/** A place for an entry; [onEntry] runs once an entry is stored. */
class TaskSlot(val onEntry: Runnable) {
    @Volatile
    var entry: TaskEntry? = null
}

class TaskRegistry {
    /**
     * TaskSlot keeps identity equality, so each set and map holds slots by instance.
     */
    val active = HashSet<TaskSlot>()
    val waiting = HashSet<TaskSlot>()
    val keyed = HashMap<Any?, TaskSlot>()

    /** Maps a slot whose task is finished under its entry's key. */
    @Synchronized
    fun update(slot: TaskSlot) {
        // A slot with no entry yet is skipped.
        val entry = slot.entry ?: return
        // Only finished TaskState tasks with a non-null key are mapped; a later slot with the same
        // key replaces the earlier one.
        if ((entry.handle?.state as? TaskState)?.isFinished() == true && entry.key() != null) keyed[entry.key()] = slot
    }
}
