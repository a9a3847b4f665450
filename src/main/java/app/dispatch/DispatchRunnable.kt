/*
 * Runs one of many unrelated deferred jobs on two captured values: run() switches on kind, casts
 * first and second to the types that branch expects, and does the work inline or through the
 * companion helpers. The jobs include recording which SDK kit classes are present, finishing
 * scheduled jobs, posting a delayed profile task, starting a background Dart engine and method
 * channel, applying refreshed session tokens, queueing and persisting app events, retrying
 * conversion events, scheduling screen indexing and moving task slots between registry sets.
 * Several branches first ask CrashShield whether their class is marked as crashing, and they pass
 * any Throwable to it instead of letting it escape. Much of the state lives in shared singletons
 * such as EventQueue, ConversionsQueue and CallbackChannels, so the effect of a branch depends on
 * what other code has already stored there.
 */
package app.dispatch

import activity.ActivityParams
import activity.ActivityType

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.EditText

import androidx.fragment.app.H0_2
import androidx.fragment.app.r_2
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.room.TransactionExecutor
import androidx.work.impl.StartStopToken
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.trackers.ConstraintTracker

import appevents.AppEvent
import appevents.EventQueue
import appevents.EventStore
import appevents.EventsLogger
import appevents.FlushReason
import appevents.LoggerImpl
import appevents.SessionEventsState as SessionEvents
import appevents.AccessTokenAppIdPair as TokenAppIdPair

import callbacks.FeatureCallback
import checks.ValueChecks
import codeless.ViewTracker

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.tiktok.appevents.TTAppEventLogger

import coroutines.ValueCompleter
import crashshield.CrashShieldHandler as CrashShield
import downloader.CallbackChannels

import facebook.GraphResult
import facebook.LogBehavior
import facebook.RequestBatch
import facebook.RequestCallback
import facebook.Sdk
import facebook.SdkException
import facebook.SessionToken
import facebook.TokenManager
import facebook.TokenRefreshCallback

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import io.sentry.hints.i_2

import java.util.Date
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.math.max

import layout.LayoutCallbackAdapter

import org.json.JSONException

import profiles.DelayedProfileTask
import profiles.HandlerFactory

import requests.SdkHelpers
import strictmode.PolicyViolation
import suggested.ScreenIndexer
import suggested.SuggestedEvents
import sync.ConversionsQueue
import sync.InvalidationClient
import tasks.TaskEntry
import tasks.TaskRegistry
import tasks.TaskSlot
import tasks.TaskState

import utility.Features
import utility.IdentifierLoader
import utility.SdkFeature
import utility.SdkLogger
import utility.SdkUtils

import widget.FontCallback
import window.LayoutSnapshot

/** Runs one of several deferred tasks, selected by [kind], on the two captured values. */
class DispatchRunnable(val kind: Int, val first: Any?, val second: Any?) : Runnable {
    private fun runFragmentOperation() {
        (first as r_2).a(second as H0_2)
    }

    /**
     * Used by kind 0. It hands the captured Typeface to the captured FontCallback on whatever
     * thread runs this Runnable.
     */
    private fun applyTypeface() {
        (first as FontCallback).onTypeface(second as Typeface)
    }

    /**
     * Used by kind 4. It logs the violation with the fragment name, then rethrows the same
     * violation, so the exception leaves run() and reaches the thread that executes this Runnable.
     */
    private fun throwPenaltyDeath() {
        val fragmentName = first as String
        val violation = second as PolicyViolation
        Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
        throw violation
    }

    /**
     * Kinds with no branch of their own, including 2, 3 and 15, fall through to the final else. A
     * first or second value of the wrong type for the chosen kind fails at its cast with
     * ClassCastException before any work is done.
     */
    override fun run() {
        when (kind) {
            0 -> applyTypeface()
            1 -> runFragmentOperation()
            18 -> {
                val context = first as Context
                val logger = second as LoggerImpl
                val bundle = Bundle()
                // This array and bundleKeys are parallel: the class at index i sets bundle key i
                // and bit i of the mask, so the two arrays must keep the same order and length,
                // which is eleven entries for bits 0 to 10.
                val kits = arrayOf(
                    "com.facebook.core.Core",
                    "com.facebook.login.Login",
                    "com.facebook.share.Share",
                    "com.facebook.places.Places",
                    "com.facebook.messenger.Messenger",
                    "com.facebook.applinks.AppLinks",
                    "com.facebook.marketing.Marketing",
                    "com.facebook.gamingservices.GamingServices",
                    "com.facebook.all.All",
                    "com.android.billingclient.api.BillingClient",
                    "com.android.vending.billing.IInAppBillingService",
                )
                val bundleKeys = arrayOf(
                    "core_lib_included",
                    "login_lib_included",
                    "share_lib_included",
                    "places_lib_included",
                    "messenger_lib_included",
                    "applinks_lib_included",
                    "marketing_lib_included",
                    "gamingservices_lib_included",
                    "all_lib_included",
                    "billing_client_lib_included",
                    "billing_service_lib_included",
                )
                // Worked example: if only the first two classes load, bits 0 and 1 are set and the
                // mask is 3, and the bundle holds 1 under the core and login keys.
                var bitmask = 0
                kits.forEachIndexed { index, name ->
                    try {
                        // A class that cannot be found throws ClassNotFoundException and only
                        // leaves its bit clear. Any other failure from Class.forName is not caught
                        // here.
                        Class.forName(name)
                        bundle.putInt(bundleKeys[index], 1)
                        bitmask = bitmask or (1 shl index)
                    } catch (_: ClassNotFoundException) {
                        // Kit class not present.
                    }
                }
                val prefs = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
                // The event is logged only when the set of loaded kits differs from the stored
                // mask. When no kits load, the mask of 0 matches the default, so nothing is logged
                // on the first run either.
                if (prefs.getInt("kitsBitmask", 0) != bitmask) {
                    prefs.edit().putInt("kitsBitmask", bitmask).apply()
                    logger.logImplicitly("fb_sdk_initialize", bundle)
                }
            }
            // Passing false to jobFinished tells JobScheduler not to reschedule this job.
            25 -> (first as JobInfoSchedulerService).jobFinished(second as JobParameters, false)
            4 -> throwPenaltyDeath()

            5 -> {
                val initializer = first as ProfileInstallerInitializer
                val context = second as Context
                // On API 28 and later the handler comes from HandlerFactory.createAsync, and on
                // older versions it is a plain Handler. Both run on the main looper.
                val handler = if (Build.VERSION.SDK_INT >= 28) {
                    HandlerFactory.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // The delay is 5000 plus Random.nextInt(1000), so the task runs between 5000 and
                // 5999 ms later.
                handler.postDelayed(
                    DelayedProfileTask(context, 0),
                    (5000 + Random().nextInt(max(1000, 1))).toLong()
                )
            }

            6 -> {
                first as InvalidationClient
                @Suppress("UNCHECKED_CAST")
                val tables = second as Array<String>
                tables.copyOf()
                // Nothing is left to notify here; this path always fails.
                throw NullPointerException()
            }
            7 -> {
                val command = first as Runnable
                val executor = second as TransactionExecutor
                // The finally block makes scheduleNext run even when the command throws. The
                // exception still propagates after the next command has been scheduled.
                try {
                    command.run()
                } finally {
                    executor.scheduleNext()
                }
            }
            // Forwards the layout snapshot to the adapter's consumer on this thread.
            8 -> (first as LayoutCallbackAdapter).consumer.accept(second as LayoutSnapshot)
            9 -> TimeLimiter.a(first as TimeLimiter, second as StartStopToken)
            10 -> ConstraintTracker.a(first as List<*>, second as ConstraintTracker<*>)
            // Every path, including the catch, ends by calling complete on the completer, so a
            // caller waiting on it always receives either a channel or null.
            11 -> {
                val context = first as Context
                val completer = second as ValueCompleter
                try {
                    val rawHandle = EventStore.defaultPreferences(context)
                        .getLong("com.bbflight.background_downloader.callbackDispatcherRawHandle", -1L)
                    // -1 is the default meaning no dispatcher handle was ever stored; no engine is
                    // created in that case, and the completer is completed with null.
                    if (rawHandle == -1L) {
                        Log.w("Callbacks", "getMethodChannel without registered callbackDispatcherRawHandle")
                        completer.complete(null)
                    } else {
                        val engine = FlutterEngine(context, null, false)
                        val information = FlutterCallbackInformation.lookupCallbackInformation(rawHandle)
                        // An engine has already been built at this point; when the callback lookup
                        // fails, it is destroyed and the completer is completed with null.
                        if (information == null) {
                            Log.w("Callbacks", "invokeOnStartCallback failed to find callbackDispatcher")
                            engine.destroy()
                            completer.complete(null)
                        } else {
                            // The callback dispatcher runs from the app bundle path with the
                            // context's assets. The method channel is then built on the same
                            // engine's binary messenger.
                            val bundlePath = FlutterInjector.instance().flutterLoader().findAppBundlePath()
                            val assets = context.assets
                            engine.dartExecutor
                                .executeDartCallback(DartExecutor.DartCallback(assets, bundlePath, information))
                            val channel = MethodChannel(
                                engine.dartExecutor.binaryMessenger,
                                "com.bbflight.background_downloader.callbacks"
                            )
                            // The channel is stored globally before the completer is completed, so
                            // later code can reach it through CallbackChannels without waiting on
                            // this completer.
                            CallbackChannels.callbackChannel = channel
                            completer.complete(channel)
                        }
                    }
                } catch (ex: Exception) {
                    Log.e("Callbacks", "Error creating MethodChannel", ex)
                    completer.complete(null)
                }
            }
            12 -> {
                val manager = first as TokenManager
                ValueChecks.verify(second)
                manager.refresh()
            }
            13 -> trackInstallEvent(first as Context, second as String)
            // Graph results are delivered first, in list order, to each callback paired with them.
            // Only after that are the batch's token refresh callbacks processed.
            14 -> {
                val callbacks = first as ArrayList<*>
                val batch = second as RequestBatch
                for (item in callbacks) {
                    val pair = item as Pair<*, *>
                    (pair.first as RequestCallback).onCompleted(pair.second as GraphResult)
                }
                for (callback in batch.callbacks as ArrayList<*>) {
                    val refresh = callback as TokenRefreshCallback
                    val token = refresh.token
                    val result = refresh.refreshResult
                    val permissionsCallSucceeded = refresh.permissionsCallSucceeded
                    val permissions = refresh.permissions
                    val declinedPermissions = refresh.declinedPermissions
                    val expiredPermissions = refresh.expiredPermissions
                    val manager = refresh.manager
                    val newAccessToken = result.accessToken
                    val expiresAt = result.expiresAt
                    val dataAccessExpirationTime = result.dataAccessExpirationTime
                    val graphDomain = result.graphDomain
                    // The finally block resets manager.refreshing to false for every refresh
                    // callback. This includes the continue path and callbacks whose user no longer
                    // matches the current token.
                    try {
                        val helpers = TokenManager.helpers
                        if (helpers.tokenManager().currentToken != null) {
                            val current = helpers.tokenManager().currentToken
                            // The user ids are compared by value, so a refresh for the same user
                            // applies even when its id string is a distinct object.
                            if (current?.userId == token.userId) {
                                // Nothing changes when the permissions call failed and the refresh
                                // returned neither a new token nor an expiry.
                                if (!permissionsCallSucceeded.get() && newAccessToken == null && expiresAt == 0) {
                                    continue
                                }
                                // An absolute expiresAt, in seconds, takes priority, then a
                                // relative expiresIn, then the old expiry. Example: expiresIn 3600
                                // gives now plus 3,600,000 ms.
                                var expires = token.expires
                                if (result.expiresAt != 0) {
                                    expires = Date(result.expiresAt * 1000L)
                                } else if (result.expiresIn != 0) {
                                    val now = Date().time
                                    expires = Date(result.expiresIn * 1000L + now)
                                }
                                // The application id, user id and source always come from the old
                                // token. The three permission lists come from the refresh only
                                // when the permissions call succeeded. The refresh time is set to
                                // now, and the data access expiration in seconds is scaled to
                                // milliseconds.
                                val refreshed = SessionToken(
                                    newAccessToken ?: token.token,
                                    token.applicationId,
                                    token.userId,
                                    if (permissionsCallSucceeded.get()) permissions else token.permissions,
                                    if (permissionsCallSucceeded.get()) declinedPermissions else token.declinedPermissions,
                                    if (!permissionsCallSucceeded.get()) token.expiredPermissions else expiredPermissions,
                                    token.source,
                                    expires,
                                    Date(),
                                    if (dataAccessExpirationTime != null) Date(dataAccessExpirationTime * 1000L)
                                    else token.dataAccessExpiration,
                                    graphDomain ?: token.graphDomain
                                )
                                helpers.tokenManager().setCurrentToken(refreshed, true)
                            }
                        }
                    } finally {
                        manager.refreshing.set(false)
                    }
                }
            }
            // Kinds 16 and 17 call the two flush overloads in the companion. Kotlin picks between
            // them by the type of the second argument.
            16 -> flush(first as TokenAppIdPair, second as AppEvent)
            17 -> flush(first as TokenAppIdPair, second as SessionEvents)
            19 -> {
                val view = first as View
                val tracker = second as ViewTracker
                if (!CrashShield.isObjectCrashing(ViewTracker::class.java)) {
                    try {
                        // Only EditText views are tracked. Any other view is ignored without
                        // error.
                        if (view is EditText) {
                            tracker.track(view)
                        }
                    } catch (ex: Throwable) {
                        CrashShield.handleThrowable(ViewTracker::class.java, ex)
                    }
                }
            }
            // The response code may be null, and null is simply looked up in both code sets like
            // any other value.
            20 -> {
                val responseCode = first as Int?
                val processedEvents = second as List<*>
                // Accepted codes leave the queue untouched. A code in neither set drops the
                // processed events, because they are not put back.
                if (!ConversionsQueue.acceptedCodes.contains(responseCode)) {
                    if (ConversionsQueue.retryCodes.contains(responseCode)) {
                        // Once retryCount has reached 5, the next retry response clears the whole
                        // pending queue and resets the counter, which discards events added since
                        // as well.
                        if (ConversionsQueue.retryCount >= 5) {
                            ConversionsQueue.pendingEvents().clear()
                            ConversionsQueue.retryCount = 0
                        } else {
                            // Re-queued events go in at index 0, so they are sent ahead of
                            // anything queued after them.
                            ConversionsQueue.pendingEvents().addAll(0, processedEvents)
                            ConversionsQueue.retryCount++
                        }
                    }
                }
            }
            21 -> {
                val eventName = first as String
                val parameters = second as Bundle
                if (!CrashShield.isObjectCrashing(SuggestedEvents::class.java)) {
                    try {
                        val context = Sdk.applicationContext()
                        // Each suggested event is logged through a new EventsLogger built on the
                        // application context.
                        EventsLogger(context).impl.logEvent(eventName, parameters)
                    } catch (ex: Throwable) {
                        CrashShield.handleThrowable(SuggestedEvents::class.java, ex)
                    }
                }
            }
            22 -> {
                val indexer = first as ScreenIndexer
                val indexingTask = second as TimerTask
                if (!CrashShield.isObjectCrashing(ScreenIndexer::class.java)) {
                    try {
                        try {
                            // Any running timer is cancelled first, so only one indexing timer
                            // exists per indexer. Clearing lastDigest makes the first tree after a
                            // restart count as new even if it matches the previous one.
                            indexer.timer?.cancel()
                            indexer.lastDigest = null
                            val timer = Timer()
                            // The indexing task runs at once and then every 1000 ms. The inner
                            // catch logs ordinary Exceptions, and any other Throwable reaches the
                            // outer CrashShield handler.
                            timer.scheduleAtFixedRate(indexingTask, 0L, 1000L)
                            indexer.timer = timer
                        } catch (ex: Exception) {
                            Log.e(ScreenIndexer.TAG, "Error scheduling indexing job", ex)
                        }
                    } catch (ex: Throwable) {
                        CrashShield.handleThrowable(ScreenIndexer::class.java, ex)
                    }
                }
            }
            23 -> {
                val tree = first as String
                val indexer = second as ScreenIndexer
                if (!CrashShield.isObjectCrashing(ScreenIndexer::class.java)) {
                    try {
                        val bytes = tree.toByteArray(Charsets.UTF_8)
                        val digest = SdkUtils.digest("MD5", bytes)
                        val token = SdkHelpers.currentToken()
                        // A request is built only when the MD5 digest of the UTF-8 tree differs
                        // from the last one, or when no digest could be computed, so an unchanged
                        // screen is not sent again.
                        if (digest == null || digest != indexer.lastDigest) {
                            indexer.processRequest(i_2.m(tree, token, Sdk.applicationId()), digest)
                        }
                    } catch (ex: Throwable) {
                        CrashShield.handleThrowable(ScreenIndexer::class.java, ex)
                    }
                }
            }
            24 -> {
                // Sixteen features are each checked through Features.check with their own
                // FeatureCallback, built from a distinct integer argument.
                Features.check(FeatureCallback(11), SdkFeature.AAM)
                Features.check(FeatureCallback(18), SdkFeature.RestrictiveDataFiltering)
                Features.check(FeatureCallback(19), SdkFeature.PrivacyProtection)
                Features.check(FeatureCallback(20), SdkFeature.EventDeactivation)
                Features.check(FeatureCallback(21), SdkFeature.BannedParamFiltering)
                Features.check(FeatureCallback(22), SdkFeature.IapLogging)
                Features.check(FeatureCallback(23), SdkFeature.StdParamEnforcement)
                Features.check(FeatureCallback(24), SdkFeature.ProtectedMode)
                Features.check(FeatureCallback(25), SdkFeature.MACARuleMatching)
                Features.check(FeatureCallback(26), SdkFeature.BlocklistEvents)
                Features.check(FeatureCallback(12), SdkFeature.FilterRedactedEvents)
                Features.check(FeatureCallback(13), SdkFeature.FilterSensitiveParams)
                Features.check(FeatureCallback(14), SdkFeature.CloudBridge)
                Features.check(FeatureCallback(15), SdkFeature.GPSARATriggers)
                Features.check(FeatureCallback(16), SdkFeature.GPSPACAProcessing)
                Features.check(FeatureCallback(17), SdkFeature.GPSTopicsObservation)
            }
            26 -> UserMetadata.b(first as UserMetadata, second as List<*>)
            27 -> {
                val slot = first as TaskSlot
                val entry = second as TaskEntry
                // The entry's start action runs before the entry is assigned, so onEntry sees the
                // new entry. If start throws, the slot keeps its old entry and onEntry does not
                // run.
                entry.start.run()
                slot.entry = entry
                slot.onEntry.run()
            }
            28 -> {
                val registry = first as TaskRegistry
                val slot = second as TaskSlot
                // All of this happens while holding the registry's lock, so the set moves and the
                // updates appear atomic to other code that synchronizes on the registry.
                synchronized(registry) {
                    // The snapshot is copied before the slot is added to active, so the loop below
                    // updates only the slots that were already active. The slot itself is updated
                    // once, just before the loop.
                    val snapshot = HashSet(registry.active as Set<*>)
                    @Suppress("UNCHECKED_CAST")
                    (registry.waiting as MutableSet<Any?>).remove(slot)
                    @Suppress("UNCHECKED_CAST")
                    (registry.active as MutableSet<Any?>).add(slot)
                    val handle = slot.entry?.handle
                    // The keyed mapping is removed when the entry has no handle or when its task
                    // state is not finished. Finished entries keep their key.
                    if (handle == null || !(handle.state as TaskState).isFinished()) {
                        if (slot.entry?.key() != null) {
                            @Suppress("UNCHECKED_CAST")
                            (registry.keyed as MutableMap<Any?, Any?>).remove(slot.entry?.key())
                        }
                    }
                    registry.update(slot)
                    for (other in snapshot) {
                        registry.update(other as TaskSlot)
                    }
                }
            }
            else -> TTAppEventLogger.a(first as TTAppEventLogger, second as List<*>)
        }
    }

    /**
     * These helpers hold no state of their own. They work only through their arguments and shared
     * singletons.
     */
    private companion object {
        /**
         * Builds the install activity parameters every time, but posts them only while no ping
         * time is stored under the key. Because of the short-circuit in the final check, the
         * request is not executed once a ping exists.
         */
        fun trackInstallEvent(context: Context, applicationId: String) {
            val sdk = Sdk.instance
            if (CrashShield.isObjectCrashing(sdk)) return
            try {
                try {
                    val attributionIdentifiers = IdentifierLoader.load(context)
                    val prefs = context.getSharedPreferences("com.facebook.sdk.attributionTracking", Context.MODE_PRIVATE)
                    // Example: an application id of 123 gives the preference key 123ping.
                    val key = "$applicationId" + "ping"
                    val lastPing = prefs.getLong(key, 0)
                    val publishParams = try {
                        ActivityParams.build(
                            ActivityType.MOBILE_INSTALL_EVENT,
                            attributionIdentifiers,
                            EventsLogger.shared.getAnonymousAppDeviceGuid(context),
                            Sdk.isEventUsageLimited(context),
                            context
                        )
                    } catch (ex: JSONException) {
                        // JSON failures while building the parameters are rethrown as SdkException
                        // with this message.
                        throw SdkException("An error occurred while publishing install.", ex)
                    }
                    // The value is added under install_referrer only when i_2.y() returns
                    // non-null.
                    i_2.y()?.let { referrer -> publishParams.put("install_referrer", referrer) }
                    val s = String.format("%s/activities", applicationId)
                    val res = SdkHelpers.newPostRequest(null, s, publishParams, null)
                    // The ping time is written only after a send with no error. A failed send
                    // leaves lastPing at 0, so a later call tries again.
                    if (lastPing == 0L && res.executeAndWait().error == null) {
                        prefs.edit().putLong(key, System.currentTimeMillis()).apply()
                        SdkLogger.logger.log(LogBehavior.APP_EVENTS, "L0.v", "MOBILE_APP_INSTALL has been logged")
                    }
                } catch (ex: Exception) {
                    // Exceptions are logged and swallowed here. Other Throwables reach the outer
                    // CrashShield handler.
                    SdkUtils.logException("Facebook-publish", ex)
                }
            } catch (ex: Throwable) {
                CrashShield.handleThrowable(sdk, ex)
            }
        }

        /**
         * The event is added to the state for its token and app id pair while holding the
         * collection's lock. If getOrCreateState returns null, the event is dropped.
         */
        fun flush(first: TokenAppIdPair, second: AppEvent) {
            if (CrashShield.isObjectCrashing(EventQueue::class.java)) return
            try {
                val collection = EventQueue.collection
                synchronized(collection) {
                    collection.getOrCreateState(first)?.addEvent(second)
                }
                // Unless flushSetting is 2, more than 100 queued events trigger an immediate
                // threshold flush; the 101st event is the first to do so. Otherwise a single flush
                // is scheduled 15 seconds later, and only when none is already pending.
                if (EventsLogger.utils.flushSetting != 2 && EventQueue.collection.countEvents() > 100) {
                    EventQueue.flush(FlushReason.EVENT_THRESHOLD)
                } else if (EventQueue.scheduledFlush == null) {
                    EventQueue.scheduledFlush = EventQueue.scheduler.schedule(EventQueue.flushRunnable, 15L, TimeUnit.SECONDS)
                }
            } catch (ex: Throwable) {
                CrashShield.handleThrowable(EventQueue::class.java, ex)
            }
        }

        /**
         * Session events for the pair are persisted straight to EventStore without being queued,
         * and any failure goes to CrashShield.
         */
        fun flush(first: TokenAppIdPair, second: SessionEvents) {
            if (CrashShield.isObjectCrashing(EventQueue::class.java)) return
            try {
                EventStore.persistEvents(first, second)
            } catch (ex: Throwable) {
                CrashShield.handleThrowable(EventQueue::class.java, ex)
            }
        }
    }

}
