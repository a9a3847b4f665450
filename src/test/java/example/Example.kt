/*
 * Uses the library as a caller would and prints what it returns. It starts a loopback graph server
 * and points the Sdk at it, then sets an installer so event state can be made. It prints a
 * zigzag-encoded field and one row of UPC-A bars, runs dispatch case 13 with the app id, logs one
 * event, and flushes the queue. It then prints each request the server got.
 */
package example

import android.os.Bundle
import androidx.datastore.preferences.protobuf.CodedOutputStream
import app.dispatch.DispatchRunnable
import appevents.EventQueue
import appevents.EventsLogger
import core.Adapter
import facebook.Sdk
import graphserver.GraphServer
import java.io.ByteArrayOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A caller of the library: runs a few jobs on its own input and prints what they return. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val graph = GraphServer().start()
        Sdk.initialize(app, "example-app")
        Sdk.graphAddress = graph.address
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")

        val out = ByteArrayOutputStream()
        Adapter(CodedOutputStream(out)).writeSInt32(1, -2)
        println("sint32 -2 on field 1: " + out.toByteArray().joinToString(" ") { "%02x".format(it) })

        val bars = Adapter(20, 0).encode("036000291452", 15, 95, 1, null)
        // One line of height 1 and width 95: each dark module prints as # and each light one as a
        // space.
        println("UPC-A 036000291452: " + (0 until bars.width).joinToString("") { if (bars[it, 0]) "#" else " " })

        DispatchRunnable(13, app, "example-app").run()
        EventsLogger(app).impl.logEvent("fb_mobile_search", Bundle().apply { putString("query", "shoes") })
        println("events queued: " + EventQueue.collection.countEvents())
        EventQueue.flush(appevents.FlushReason.EVENT_THRESHOLD)
        graph.received.forEach { (method, path, params) -> println("graph got $method $path ${params["event"]}") }
        // Cancels any scheduled flush that is still pending before the server stops.
        EventQueue.scheduledFlush?.cancel(false)
        graph.stop()
    }
}
