// Stand-in for the database library's serial transaction executor: commands run one at a time on
// the given executor, each followed by scheduleNext(), which starts the next queued one.
package androidx.room

import app.dispatch.DispatchRunnable
import java.util.ArrayDeque
import java.util.concurrent.Executor

class TransactionExecutor(private val executor: Executor) : Executor {
    private val queue = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        queue.offer(DispatchRunnable(7, command, this))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = queue.poll()
        active?.let { executor.execute(it) }
    }
}
