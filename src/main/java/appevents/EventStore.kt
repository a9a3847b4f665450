package appevents

import android.content.Context
import facebook.Sdk
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Where events and settings are kept. */
object EventStore {
    private const val FILE = "AppEventsLogger.persistedevents"

    /** The app's default shared preferences. */
    fun defaultPreferences(context: Context) =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    /** Adds the state's events to those kept on disk for [pair]. */
    @Synchronized
    fun persistEvents(pair: AccessTokenAppIdPair, state: SessionEventsState) {
        // Synchronized keeps two calls in this process from overwriting each other's merge.
        val file = File(Sdk.applicationContext().filesDir, FILE)
        // A missing file starts an empty map; the whole file is read, merged and rewritten on each
        // call.
        val persisted = if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() as PersistedEvents } else PersistedEvents()
        // Appends without checking for duplicates, so persisting one state twice stores its events
        // twice.
        persisted.events.getOrPut(pair) { ArrayList() }.addAll(state.events)
        ObjectOutputStream(file.outputStream()).use { it.writeObject(persisted) }
    }
}
