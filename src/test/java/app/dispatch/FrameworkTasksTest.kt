/*
 * Checks, under Robolectric, that each numbered DispatchRunnable case sends its two arguments to
 * the expected call. It also covers the serial transaction executor, the callback channel lookup
 * from a stored handle, job completion and task slot bookkeeping. Each test builds a
 * DispatchRunnable from a case number and two values, calls run() directly on the test thread,
 * then asserts on what the call leaves behind: captured lambda values, log lines, completed
 * deferreds or registry collections. Delayed work runs only when a test advances the main looper's
 * clock with idleFor.
 */
package app.dispatch

import android.app.job.JobParameters
import android.content.ContextWrapper
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Looper
import androidx.fragment.app.H0_2
import androidx.fragment.app.r_2
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.room.TransactionExecutor
import androidx.work.impl.StartStopToken
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.trackers.ConstraintTracker
import appevents.EventStore
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.tiktok.appevents.TTAppEventLogger
import downloader.CallbackChannels
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import java.time.Duration
import java.util.concurrent.Executor
import java.util.function.Consumer
import kotlinx.coroutines.CompletableDeferred
import layout.LayoutCallbackAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import strictmode.PolicyViolation
import sync.InvalidationClient
import tasks.TaskEntry
import tasks.TaskHandle
import tasks.TaskRegistry
import tasks.TaskSlot
import tasks.TaskState
import widget.FontCallback
import window.LayoutSnapshot

@RunWith(RobolectricTestRunner::class)
class FrameworkTasksTest {
    /**
     * The Robolectric application, used as the Context argument and for its preferences, package
     * manager and application info.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun handsValuesOn() {
        var typeface: Typeface? = null
        // Case 0 is expected to give the Typeface to the callback unchanged, so assertSame fails
        // if it is copied or replaced.
        DispatchRunnable(0, FontCallback { typeface = it }, Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, typeface)

        var applied = false
        // r_2.a runs the Runnable that H0_2 holds, so the flag becomes true only if case 1 reaches
        // r_2.a with this H0_2.
        DispatchRunnable(1, r_2(), H0_2 { applied = true }).run()
        assertTrue(applied)

        val snapshot = LayoutSnapshot(listOf(Rect(0, 0, 10, 100)))
        var seen: LayoutSnapshot? = null
        DispatchRunnable(8, LayoutCallbackAdapter(Consumer { seen = it }), snapshot).run()
        assertSame(snapshot, seen)

        val token = StartStopToken("work-1")
        var stopped: StartStopToken? = null
        DispatchRunnable(9, TimeLimiter { stopped = it }, token).run()
        assertSame(token, stopped)

        val states = ArrayList<Any?>()
        // ConstraintTracker.a gives the tracker's current state to each listener in turn, so two
        // listeners on a true tracker record [true, true].
        DispatchRunnable(10, listOf(ConstraintTracker.Listener<Any?> { states.add(it) }, ConstraintTracker.Listener<Any?> { states.add(it) }),
            ConstraintTracker(true)).run()
        assertEquals(listOf(true, true), states)

        val metadata = UserMetadata()
        DispatchRunnable(26, metadata, listOf("rollout-a")).run()
        assertEquals(listOf("rollout-a"), metadata.rollouts)

        val logger = TTAppEventLogger()
        DispatchRunnable(2, logger, listOf("purchase", "search")).run()
        assertEquals(listOf("purchase", "search"), logger.queue)
    }

    @Test
    fun policyViolationIsLoggedThenThrown() {
        val violation = PolicyViolation("retained instance")
        // assertSame checks that the very violation passed in is rethrown, not wrapped in another
        // exception.
        assertSame(violation, assertThrows(PolicyViolation::class.java) { DispatchRunnable(4, "HomeFragment", violation).run() })
        // single() also checks that exactly one line was logged under this tag before the throw.
        assertEquals("Policy violation with PENALTY_DEATH in HomeFragment", ShadowLog.getLogsForTag("FragmentStrictMode").single().msg)
        assertThrows(NullPointerException::class.java) { DispatchRunnable(6, InvalidationClient(), arrayOf("t")).run() }
    }

    @Test
    fun profileIsWrittenAfterFiveToSixSeconds() {
        // Gives the application a sourceDir that points at an existing, empty temp file.
        app.applicationInfo.sourceDir = java.io.File.createTempFile("app", ".apk").path
        DispatchRunnable(5, ProfileInstallerInitializer(), app).run()
        val looper = shadowOf(Looper.getMainLooper())
        // At 4999 ms the write has not started; the short sleep below gives any work started off
        // the test thread time to log before the empty check.
        looper.idleFor(Duration.ofMillis(4999))
        Thread.sleep(200)
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty())
        // The extra 1001 ms moves the clock to 6000 ms, past the point the test name gives for the
        // write.
        looper.idleFor(Duration.ofMillis(1001))
        // ProfileInstaller.writeProfile names the package it installs for.
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to ten seconds, so the assertion below does not race a log line
        // written on another thread.
        while (ShadowLog.getLogsForTag("ProfileInstaller").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("Installing profile for ${app.packageName}", ShadowLog.getLogsForTag("ProfileInstaller").first().msg)
    }

    @Test
    fun serialExecutorStartsNextCommandEvenWhenOneThrows() {
        val started = ArrayList<Runnable>()
        // The inner Executor only records what it is given, so the test decides when each wrapped
        // command runs.
        val executor = TransactionExecutor(Executor { started.add(it) })
        var second = false
        executor.execute { throw IllegalStateException("first fails") }
        executor.execute { second = true }
        // Only the first command is handed on: scheduleNext sets active, so the second execute
        // just queues its wrapper.
        assertEquals(1, started.size)
        // The first command's exception reaches the caller, yet its wrapper must still call
        // scheduleNext, which is what puts the second wrapper into started.
        assertThrows(IllegalStateException::class.java) { started[0].run() }
        started[1].run()
        assertTrue(second)
    }

    @Test
    fun callbackChannelFromStoredHandle() {
        val prefs = EventStore.defaultPreferences(app)
        val key = "com.bbflight.background_downloader.callbackDispatcherRawHandle"
        val unset = CompletableDeferred<Any?>()
        // getCompleted throws if the deferred is not yet complete, so each assertion also checks
        // that run() completed it synchronously.
        DispatchRunnable(11, app, unset).run()
        // The handle is stored, but no callback is registered under 77 yet, so the second lookup
        // must also complete with null.
        prefs.edit().putLong(key, 77L).commit()
        val unknown = CompletableDeferred<Any?>()
        DispatchRunnable(11, app, unknown).run()
        assertNull(unset.getCompleted())
        assertNull(unknown.getCompleted())

        FlutterCallbackInformation.registered[77L] = FlutterCallbackInformation("callbackDispatcher")
        val known = CompletableDeferred<Any?>()
        DispatchRunnable(11, app, known).run()
        val channel = known.getCompleted() as MethodChannel
        assertEquals("com.bbflight.background_downloader.callbacks", channel.name)
        assertSame(channel, CallbackChannels.callbackChannel)

        val failed = CompletableDeferred<Any?>()
        // A ContextWrapper with no base context makes the lookup fail; the expected result is a
        // null completion, not a thrown exception.
        DispatchRunnable(11, ContextWrapper(null), failed).run()
        assertNull(failed.getCompleted())
    }

    @Test
    fun jobIsMarkedFinished() {
        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        val params = JobParameters(null, null, 42, null, null, null, 0, false, false, false, null, null, null)
        DispatchRunnable(25, service, params).run()
        // The service shadow's isJobFinished records that the service was told the job was
        // finished.
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test
    fun entryStartsBeforeItIsStoredAndListened() {
        val order = ArrayList<String>()
        // lateinit lets the listener lambda read the slot that is being built from it.
        lateinit var slot: TaskSlot
        slot = TaskSlot { order.add("listener sees ${slot.entry != null}") }
        val entry = TaskEntry({ order.add("start sees ${slot.entry != null}") }, null, "k")
        DispatchRunnable(27, slot, entry).run()
        // The start callback must run before the entry is stored in the slot, and the listener
        // only after it is stored.
        assertEquals(listOf("start sees false", "listener sees true"), order)
    }

    @Test
    fun slotMovesToActiveAndSlotsAreUpdated() {
        val registry = TaskRegistry()
        // The two slots differ only in the flag given to TaskState and in their keys.
        val finished = TaskSlot {}.apply { entry = TaskEntry({}, TaskHandle(TaskState(true)), "done") }
        val running = TaskSlot {}.apply { entry = TaskEntry({}, TaskHandle(TaskState(false)), "busy") }
        registry.active.add(finished)
        registry.waiting.add(running)
        registry.keyed["busy"] = running
        DispatchRunnable(28, registry, running).run()
        assertEquals(setOf(finished, running), registry.active)
        assertTrue(registry.waiting.isEmpty())
        // The unfinished slot loses its key; the finished one already active is mapped by the update.
        assertEquals(mapOf("done" to finished), registry.keyed)
    }
}
