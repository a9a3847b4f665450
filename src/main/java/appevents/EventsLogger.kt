package appevents

import android.content.Context
import android.os.Bundle
import app.dispatch.DispatchRunnable
import facebook.Sdk
import java.util.UUID
import requests.SdkHelpers

/** Logs app events for [context]. */
class EventsLogger(context: Context) {
    val impl = LoggerImpl(context)

    companion object shared {
        /** The app's anonymous device id, made once as "XZ" and a random UUID and then kept. */
        @Synchronized
        fun getAnonymousAppDeviceGuid(context: Context): String {
            // Synchronized, so two first calls cannot make and store two different ids.
            val prefs = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
            // After the first call the stored id is returned; apply() updates the in-memory value
            // at once and writes to disk later.
            return prefs.getString("anonymousAppDeviceGUID", null)
                ?: ("XZ" + UUID.randomUUID()).also { prefs.edit().putString("anonymousAppDeviceGUID", it).apply() }
        }
    }

    /**
     * With 2, even 101 queued events send nothing; volatile, so every thread reads the latest
     * setting.
     */
    object utils {
        /** The flush setting: 1 flushes automatically, 2 only when asked. */
        @Volatile
        var flushSetting = 1
    }
}

class LoggerImpl(val context: Context) {
    fun logEvent(name: String, params: Bundle?) = log(AppEvent(name, params, false))

    /**
     * Implicit events carry "_implicitlyLogged": "1" in their JSON.
     */
    fun logImplicitly(name: String, params: Bundle?) = log(AppEvent(name, params, true))

    /** Queues the event under the current token and application id. */
    private fun log(event: AppEvent) {
        // The pair is taken at log time, so events before and after a token change are queued
        // apart; with no current token the token is null.
        val pair = AccessTokenAppIdPair(SdkHelpers.currentToken()?.token, Sdk.applicationId())
        DispatchRunnable(16, pair, event).run()
    }
}
