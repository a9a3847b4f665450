/*
 * Robolectric tests that run numbered DispatchRunnable tasks against a local graph server and
 * assert their effects on shared SDK state: token refresh, install pings, event queuing, flushing
 * and persistence, field tracking, conversion retries, suggested events, screen indexing and
 * feature checks. Because those singletons outlive a test, setUp and tearDown reset them. Each
 * server.received entry gives the path second and the parameters third.
 */
package app.dispatch

import android.content.Context
import android.os.Bundle
import android.util.Pair
import android.view.View
import android.widget.EditText
import appevents.AccessTokenAppIdPair
import appevents.AppEvent
import appevents.EventQueue
import appevents.EventsLogger
import appevents.PersistedEvents
import appevents.SessionEventsState
import attribution.AttributionIdentifiers
import codeless.ViewTracker
import core.Adapter
import crashshield.CrashShieldHandler
import facebook.GraphResult
import facebook.RefreshResult
import facebook.RequestBatch
import facebook.RequestCallback
import facebook.Sdk
import facebook.SessionToken
import facebook.TokenManager
import facebook.TokenRefreshCallback
import graphserver.GraphServer
import java.io.File
import java.io.ObjectInputStream
import java.security.MessageDigest
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import suggested.ScreenIndexer
import suggested.SuggestedEvents
import sync.ConversionsQueue
import utility.Features
import utility.SdkFeature

@RunWith(RobolectricTestRunner::class)
class AppEventsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new server per test instance; setUp points graphAddress at it so every GraphRequest lands
     * there.
     */
    private val server = GraphServer().start()
    private val manager = TokenManager.tokenManager()
    private val pair = AccessTokenAppIdPair(null, "app-1")

    @Before
    fun setUp() {
        Sdk.initialize(app, "app-1")
        Sdk.graphAddress = server.address
        // The installer package is what the event states are built from.
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        // The event collection, crash set and current token are shared singletons, so each is
        // reset here.
        EventQueue.collection = Adapter(13, 0)
        CrashShieldHandler.crashing.clear()
        manager.setCurrentToken(null, false)
    }

    @After
    fun tearDown() {
        server.stop()
        // Cancelled without interrupting, so a timer flush from one test cannot fire into the
        // next.
        EventQueue.scheduledFlush?.cancel(false)
        EventQueue.scheduledFlush = null
    }

    /**
     * A token named old that grants email; userId varies so tests can refresh for a different
     * user.
     */
    private fun token(userId: String = "user-1") = SessionToken("old", "app-1", userId, setOf("email"), emptySet(), emptySet(),
        "WEB", Date(1000), Date(0), Date(0), "facebook")

    private fun queued() = EventQueue.collection.getStateFor(pair)?.events.orEmpty()

    @Test
    fun refreshAppliesTheGraphsNewToken() {
        // With email declined on the server, the applied token ends with public_profile granted
        // and email declined.
        server.permissions["email"] = "declined"
        manager.setCurrentToken(token(), false)
        // Task 12 finishes the whole refresh, both requests and the token swap, before run
        // returns.
        DispatchRunnable(12, manager, Any()).run()
        val refreshed = manager.currentToken!!
        assertTrue(refreshed.token != "old")
        assertEquals(setOf("public_profile"), refreshed.permissions)
        assertEquals(setOf("email"), refreshed.declinedPermissions)
        // The new expiry must lie within a minute of one hour (3,600,000 ms) from now.
        assertTrue(Math.abs(refreshed.expires.time - System.currentTimeMillis() - 3_600_000) < 60_000)
        assertFalse(manager.refreshing.get())
        assertEquals(listOf("/me/permissions", "/oauth/access_token"), server.received.map { it.second })
        // A null second argument makes task 12 throw NullPointerException.
        assertThrows(NullPointerException::class.java) { DispatchRunnable(12, manager, null).run() }
    }

    /**
     * Applies a hand-built refresh through task 14 as a batch would. Permissions hold user_posts
     * and fill sets the extend result. refreshing is set beforehand, so the final assertion proves
     * task 14 clears it whether or not the token changes.
     */
    private fun apply(old: SessionToken, succeeded: Boolean, requests: ArrayList<Pair<RequestCallback, GraphResult>> = ArrayList(),
                      fill: RefreshResult.() -> Unit) {
        val refresh = TokenRefreshCallback(old, manager)
        refresh.permissionsCallSucceeded.set(succeeded)
        refresh.permissions.add("user_posts")
        refresh.refreshResult.fill()
        manager.refreshing.set(true)
        DispatchRunnable(14, requests, RequestBatch(emptyList()).apply { callbacks.add(refresh) }).run()
        assertFalse(manager.refreshing.get())
    }

    @Test
    fun refreshedTokenExpiryAndSkippedRefreshes() {
        val current = token()
        manager.setCurrentToken(current, false)
        var seenByRequest: String? = null
        // Records the token that is current when the request callback runs, showing callbacks run
        // before the new token is applied.
        val requests = arrayListOf(Pair<RequestCallback, GraphResult>(RequestCallback { seenByRequest = manager.currentToken?.token }, GraphResult(null, null)))
        // An absolute expiry wins; the user id is compared by value.
        apply(token(String("user-1".toCharArray())), true, requests) { expiresAt = 1_700_000_000; expiresIn = 60 }
        assertEquals("old", seenByRequest)
        // expiresAt is in seconds: 1,700,000,000 becomes 1,700,000,000,000 ms, and expiresIn 60 is
        // ignored.
        assertEquals(Date(1_700_000_000_000), manager.currentToken!!.expires)
        // The permissions call succeeded, so its set replaces the old email grant.
        assertEquals(setOf("user_posts"), manager.currentToken!!.permissions)
        // With no expiresAt, expiresIn 3600 puts the expiry an hour out; the failed permissions
        // call keeps the email grant.
        apply(token(), false) { accessToken = "new"; expiresIn = 3600 }
        assertEquals("new", manager.currentToken!!.token)
        assertTrue(Math.abs(manager.currentToken!!.expires.time - System.currentTimeMillis() - 3_600_000) < 60_000)
        assertEquals(setOf("email"), manager.currentToken!!.permissions)
        val kept = manager.currentToken
        // Neither an empty answer nor one for user-2 may replace the token, checked by identity
        // below.
        apply(token(), false) { }
        apply(token("user-2"), true) { accessToken = "other user" }
        assertSame(kept, manager.currentToken)
    }

    @Test
    fun installPingIsSentUntilOneSucceeds() {
        // A stored install referrer is expected among the ping's parameters.
        app.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).edit()
            .putString("install_referrer", "utm_source=test").commit()
        val prefs = app.getSharedPreferences("com.facebook.sdk.attributionTracking", Context.MODE_PRIVATE)
        // A failed ping stores no time under app-1ping, so the next run tries again.
        server.failing = true
        DispatchRunnable(13, app, "app-1").run()
        assertFalse(prefs.contains("app-1ping"))
        server.failing = false
        // After a success a positive time is stored and the third run sends nothing; two requests
        // in all.
        DispatchRunnable(13, app, "app-1").run()
        assertTrue(prefs.getLong("app-1ping", 0) > 0)
        DispatchRunnable(13, app, "app-1").run()
        assertEquals(2, server.received.size)
        val params = server.received.last().third
        assertEquals("/app-1/activities", server.received.last().second)
        assertEquals("MOBILE_APP_INSTALL", params["event"])
        assertTrue(params["anon_id"]!!.startsWith("XZ"))
        // GraphRequest sends each parameter through toString, so the boolean arrives as the string
        // true.
        assertEquals("true", params["application_tracking_enabled"])
        assertEquals("com.android.vending", params["installer_package"])
        assertEquals("utm_source=test", params["install_referrer"])
    }

    @Test
    fun eventsFlushPastAHundredOrOnceScheduled() {
        val tokenPair = AccessTokenAppIdPair("t", "app-1")
        // The first event schedules a timer flush; the 99 after it keep the same future.
        DispatchRunnable(16, tokenPair, AppEvent("first", null, false)).run()
        val scheduled = EventQueue.scheduledFlush!!
        repeat(99) { DispatchRunnable(16, tokenPair, AppEvent("e", null, false)).run() }
        assertSame(scheduled, EventQueue.scheduledFlush)
        assertEquals(100, EventQueue.collection.countEvents())
        assertTrue(server.received.isEmpty())
        // The 101st event passes the threshold and flushes at once: the collection empties and one
        // request carries all 101 events.
        DispatchRunnable(16, tokenPair, AppEvent("last", null, false)).run()
        assertEquals(0, EventQueue.collection.countEvents())
        val (_, path, params) = server.received.single()
        assertEquals("/app-1/activities", path)
        assertEquals("t", params["access_token"])
        assertEquals(101, JSONArray(params["custom_events"]).length())
        DispatchRunnable(16, tokenPair, AppEvent("late", null, false)).run()
        // Runs the timer path directly: it clears scheduledFlush and flushes with reason TIMER.
        EventQueue.flushRunnable.run()
        assertNull(EventQueue.scheduledFlush)
        assertEquals("TIMER", server.received.last().third["flush_reason"])
    }

    @Test
    fun explicitFlushSettingKeepsEventsQueued() {
        // Setting 2 means flush only when asked; restored in finally because flushSetting is
        // shared.
        EventsLogger.utils.flushSetting = 2
        try {
            repeat(101) { DispatchRunnable(16, pair, AppEvent("e", null, false)).run() }
        } finally {
            EventsLogger.utils.flushSetting = 1
        }
        assertEquals(101, EventQueue.collection.countEvents())
        assertTrue(server.received.isEmpty())
    }

    @Test
    fun sessionEventsArePersisted() {
        val state = SessionEventsState(AttributionIdentifiers(null, "com.android.vending"), "XZ1")
        state.addEvent(AppEvent("a", null, false))
        // Persisting twice appends, so the file holds event a twice under the pair.
        DispatchRunnable(17, pair, state).run()
        DispatchRunnable(17, pair, state).run()
        val persisted = ObjectInputStream(File(app.filesDir, "AppEventsLogger.persistedevents").inputStream()).use { it.readObject() as PersistedEvents }
        assertEquals(listOf("a", "a"), persisted.events[pair]!!.map { it.name })
    }

    @Test
    fun sdkInitializeIsLoggedWhenTheKitsChange() {
        val logger = EventsLogger(app).impl
        // The second run sees no kit change and logs nothing, so one event is queued.
        DispatchRunnable(18, app, logger).run()
        DispatchRunnable(18, app, logger).run()
        val event = queued().single()
        assertEquals("fb_sdk_initialize", event.name)
        assertTrue(event.isImplicit)
        assertEquals("1", event.toJson().getString("core_lib_included"))
        assertEquals(1, app.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE).getInt("kitsBitmask", 0))
    }

    @Test
    fun editTextsAreTrackedUnlessTheTrackerCrashed() {
        val tracker = ViewTracker()
        val field = EditText(app)
        // A plain View is skipped; only EditText fields are tracked.
        DispatchRunnable(19, View(app), tracker).run()
        DispatchRunnable(19, field, tracker).run()
        assertEquals(setOf(field), tracker.tracked)
        // Marking the class object as crashing stops task 19 from tracking further fields.
        CrashShieldHandler.handleThrowable(ViewTracker::class.java, RuntimeException())
        DispatchRunnable(19, EditText(app), tracker).run()
        assertEquals(setOf(field), tracker.tracked)
    }

    @Test
    fun conversionsAreRetriedFiveTimesThenDropped() {
        ConversionsQueue.pendingEvents().clear()
        ConversionsQueue.retryCount = 0
        // Codes 200 and 400 leave nothing pending; only retry codes keep events queued.
        DispatchRunnable(20, 200, listOf("sent")).run()
        DispatchRunnable(20, 400, listOf("refused")).run()
        assertTrue(ConversionsQueue.pendingEvents().isEmpty())
        DispatchRunnable(20, 503, listOf("a")).run()
        DispatchRunnable(20, 429, listOf("b")).run()
        // Retried events go in front, so b precedes a.
        assertEquals(listOf("b", "a"), ConversionsQueue.pendingEvents())
        repeat(3) { DispatchRunnable(20, 504, listOf("c")).run() }
        // Each retry-code response counts once: two earlier plus three 504s make five.
        assertEquals(5, ConversionsQueue.retryCount)
        // A sixth retry drops the queue and resets the count.
        DispatchRunnable(20, 503, listOf("d")).run()
        assertTrue(ConversionsQueue.pendingEvents().isEmpty())
        assertEquals(0, ConversionsQueue.retryCount)
    }

    @Test
    fun suggestedEventIsLoggedUnlessCrashed() {
        DispatchRunnable(21, "fb_mobile_search", Bundle().apply { putString("query", "shoes") }).run()
        // Once SuggestedEvents is marked as crashing, the purchase is not logged; only the search
        // event with its bundle is queued.
        CrashShieldHandler.handleThrowable(SuggestedEvents::class.java, RuntimeException())
        DispatchRunnable(21, "fb_mobile_purchase", Bundle()).run()
        val event = queued().single()
        assertFalse(event.isImplicit)
        assertEquals("shoes", event.toJson().getString("query"))
    }

    @Test
    fun indexingTimerRestarts() {
        val old = Timer()
        val indexer = ScreenIndexer().apply { timer = old; lastDigest = "old" }
        // Two counts show the task ran at least twice, so it repeats.
        val runs = CountDownLatch(2)
        DispatchRunnable(22, indexer, object : TimerTask() {
            override fun run() = runs.countDown()
        }).run()
        assertNull(indexer.lastDigest)
        assertNotSame(old, indexer.timer)
        assertTrue(runs.await(5, TimeUnit.SECONDS))
        indexer.timer!!.cancel()
        // The old timer was cancelled: scheduling on a cancelled Timer throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { old.schedule(object : TimerTask() { override fun run() {} }, 0) }
    }

    @Test
    fun viewTreeIsSentOnlyWhenItsDigestChanges() {
        val indexer = ScreenIndexer()
        DispatchRunnable(23, "{\"screen\":1}", indexer).run()
        // A repeated tree is skipped because its digest matches the last one sent, so only
        // distinct trees reach the server.
        DispatchRunnable(23, "{\"screen\":1}", indexer).run()
        val md5 = MessageDigest.getInstance("MD5").digest("{\"screen\":1}".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(md5, indexer.lastDigest)
        // A failed send still makes the request but leaves lastDigest unchanged.
        server.failing = true
        DispatchRunnable(23, "{\"screen\":2}", indexer).run()
        assertEquals(md5, indexer.lastDigest)
        assertEquals(listOf("{\"screen\":1}", "{\"screen\":2}"), server.received.map { it.third["tree"] })
        assertEquals("/app-1/app_indexing", server.received.first().second)
    }

    @Test
    fun featureChecksSwitchOnTheirModules() {
        Features.enabledModules.clear()
        // CloudBridge is off for this run; cleared in finally because the set is shared.
        Features.switchedOff.add(SdkFeature.CloudBridge)
        try {
            DispatchRunnable(24, null, null).run()
        } finally {
            Features.switchedOff.clear()
        }
        // Task 24's checks cover modules 11 through 26; only 14, whose feature is switched off,
        // stays off.
        assertEquals((11..26).toSet() - 14, Features.enabledModules)
    }
}
