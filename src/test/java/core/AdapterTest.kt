/*
 * Tests Adapter in the roles its constructors select. Over a CodedOutputStream it writes protobuf
 * wire bytes. With a ComponentContext it builds a component graph. With a popup it times hover
 * menus, and with a receiver it reports install results. Given a number and 0 it becomes a barcode
 * encoder (20), an event collection (13) or a grant checker (22). The companion's
 * getTransportTypes is tested too. Most tests compare exact outputs: hex byte strings, log lines,
 * result codes or exception messages.
 */
package core

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.datastore.preferences.protobuf.ByteString
import androidx.datastore.preferences.protobuf.CodedOutputStream
import androidx.datastore.preferences.protobuf.MessageLite
import androidx.datastore.preferences.protobuf.Schema
import androidx.profileinstaller.ProfileInstallReceiver
import android.content.BroadcastReceiver
import appevents.AccessTokenAppIdPair
import appevents.AppEvent
import appevents.PersistedEvents
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.UPCAWriter
import crashshield.CrashShieldHandler
import facebook.Sdk
import io.sentry.cache.f_2
import java.io.ByteArrayOutputStream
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import setup.ComponentContext
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdapterTest {
    /**
     * An empty message; the schema below ignores it, so only the schema decides a nested body.
     */
    private class Message : MessageLite

    /**
     * Always writes field 1 as 150: tag (1 shl 3) or 0 gives 0x08, and 150 is written as a varint
     * 96 01. The low seven bits 0x16 with the continuation bit set give 0x96, then 150 ushr 7
     * gives 1.
     */
    private val schema = Schema { writer, _ -> writer.writeInt32(1, 150) }

    /**
     * Formatting a Byte with %02x gives its unsigned value, so -1 shows as ff and each byte takes
     * two digits.
     */
    private fun wire(write: Adapter.() -> Unit): String {
        val out = ByteArrayOutputStream()
        Adapter(CodedOutputStream(out)).write()
        return out.toByteArray().joinToString(" ") { "%02x".format(it) }
    }

    @Test
    fun protobufWriterPutsWireBytes() {
        val hex = wire {
            // writeInt32 with -1 sign-extends to ten varint bytes. writeUInt32 with -1 first masks
            // to 32 bits, which gives the five bytes ff ff ff ff 0f.
            writeInt32(1, 150); writeInt32(2, -1); writeInt64(5, 1); writeUInt32(6, -1); writeUInt64(7, 2)
            writeEnum(8, 3); writeBool(9, true); writeBytes(10, ByteString(byteArrayOf(1, 2)))
            writeFixed32(11, 1); writeSFixed32(12, -1); writeFixed64(13, 1); writeSFixed64(14, 2)
            // writeFloat takes the value before the field number, unlike the other writers.
            // writeMessage writes the schema's three-byte body after the length 03.
            writeDouble(15, 1.0); writeFloat(1.0f, 16); writeMessage(17, schema, Message())
        }
        assertEquals(
            "08 96 01 10 ff ff ff ff ff ff ff ff ff 01 28 01 30 ff ff ff ff 0f 38 02 40 03 48 01 52 02 01 02 " +
                "5d 01 00 00 00 65 ff ff ff ff 69 01 00 00 00 00 00 00 00 71 02 00 00 00 00 00 00 00 " +
                "79 00 00 00 00 00 00 f0 3f 85 01 00 00 80 3f 8a 01 03 08 96 01",
            hex
        )
    }

    @Test
    fun zigZagAndGroupFraming() {
        // ZigZag maps 0, -1, 1, -2 to 0, 1, 2, 3, so small negative numbers stay one byte long.
        assertEquals("08 00 08 01 08 02 08 03", wire { writeSInt32(1, 0); writeSInt32(1, -1); writeSInt32(1, 1); writeSInt32(1, -2) })
        // Long.MAX_VALUE zigzags to 2^64 - 2, a varint of fe followed by eight ff bytes and 01.
        assertEquals("10 01 10 fe ff ff ff ff ff ff ff ff 01", wire { writeSInt64(2, -1L); writeSInt64(2, Long.MAX_VALUE) })
        // The body sits between a start tag (wire type 3) and an end tag (wire type 4) of field 18.
        assertEquals("93 01 08 96 01 94 01", wire { writeGroup(18, schema, Message()) })
    }

    @Test
    fun buildWiresComponentAndRejectsMissingContext() {
        val context = ComponentContext(listOf("first", "second", "third"))
        val component = Adapter(context, 0).build()
        // The built component serves itself as its own instance.
        assertSame(component, component.selfInstance)
        assertEquals(Pair(context, "third"), component.pairProvider!!.get())
        // The composite list holds the pair, the root value "first" and the context, in that
        // order.
        assertEquals(listOf(Pair(context, "third"), "first", context), component.compositeProvider!!.get())
        assertEquals("first", component.rootProvider!!.get())
        // Two gets return the same instance, so the composite provider keeps the first value it
        // builds.
        assertSame(component.compositeProvider!!.get(), component.compositeProvider!!.get())
        // Building without a context fails at build() with the message checked below.
        val error = assertThrows(IllegalStateException::class.java) { Adapter(null, 0).build() }
        assertEquals("setup.ComponentContext must be set", error.message)
    }

    @Test
    fun hoverClosesNextMenuAndOpensSubMenu() {
        val popup = CascadingPopup(Handler(Looper.getMainLooper()))
        val first = MenuModel(popup)
        val next = MenuInfo(MenuModel(popup))
        val subMenu = MenuModel(popup)
        popup.showingMenus.addAll(listOf(MenuInfo(first), next))
        // The hover handler takes the popup whose showingMenus list it changes.
        val adapter = Adapter(popup, 0)
        // On hover, the next showing menu should close and the submenu open after a 200 ms delay.
        // At 199 ms both original menus still show.
        adapter.postNext(first, MenuEntry(true, subMenu))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199))
        assertEquals(2, popup.showingMenus.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf(first, subMenu), popup.showingMenus.map { it.menu })

        adapter.postNext(subMenu, MenuEntry(true, MenuModel(popup)))
        // Cancelling with the submenu removes its pending hover action, so the one-second idle
        // below must leave the list as it is.
        adapter.cancelPending(subMenu, org.robolectric.fakes.RoboMenuItem())
        // A menu that is not showing posts nothing.
        adapter.postNext(MenuModel(popup), MenuEntry(true, MenuModel(popup)))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(first, subMenu), popup.showingMenus.map { it.menu })
    }

    @Test
    fun diagnosticsLogAndSetResultCode() {
        val receiver = ProfileInstallReceiver()
        // Gives the receiver a pending result, so setting its result code is allowed outside
        // onReceive.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null,
            BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, true, false, null, 0, 0))
        val adapter = Adapter(receiver, 0)
        adapter.logCompressed()
        adapter.onResult(1, null)
        assertEquals(1, receiver.resultCode)
        // Each failure code is logged at ERROR with its exception, and the last code set wins, so
        // the result code ends at 8.
        for (code in 6..8) adapter.onResult(code, IllegalStateException("boom"))
        assertEquals(8, receiver.resultCode)
        val logs = ShadowLog.getLogsForTag("ProfileInstaller").map { it.type to it.msg }
        assertEquals(listOf(Log.DEBUG to "DIAGNOSTIC_PROFILE_IS_COMPRESSED", Log.DEBUG to "RESULT_INSTALL_SUCCESS",
            Log.ERROR to "RESULT_BASELINE_PROFILE_NOT_FOUND", Log.ERROR to "RESULT_IO_EXCEPTION",
            Log.ERROR to "RESULT_PARSE_EXCEPTION"), logs)
    }

    @Test
    fun encodesUpcAOnly() {
        // As encoder 20 it passes UPC-A requests to UPCAWriter. The test expects format 15 to give
        // UPC-A output and format 8 to be refused as EAN_13.
        val adapter = Adapter(20, 0)
        assertEquals(UPCAWriter().encode("036000291452", BarcodeFormat.UPC_A, 200, 50),
            adapter.encode("036000291452", 15, 200, 50, null))
        val error = assertThrows(IllegalArgumentException::class.java) { adapter.encode("0360002914521", 8, 200, 50, null) }
        assertEquals("Can only encode UPC-A, but got EAN_13", error.message)
    }

    @Test
    fun eventCollectionKeepsStatesByPair() {
        val app = RuntimeEnvironment.getApplication()
        // Sdk.initialize sets the application id that the pair below carries.
        Sdk.initialize(app, "app-1")
        val collection = Adapter(13, 0)
        val pair = AccessTokenAppIdPair("token", "app-1")
        // Without any identifier to read no state is made.
        assertNull(collection.getOrCreateState(pair))
        app.packageManager.setInstallerPackageName(app.packageName, "com.android.vending")
        val state = collection.getOrCreateState(pair)!!
        // An equal but separate pair returns the same state, so states are keyed by pair equality,
        // not identity.
        assertSame(state, collection.getOrCreateState(AccessTokenAppIdPair("token", "app-1")))
        assertEquals("com.android.vending", state.ids.installerPackage)
        // The state's anonymous id is expected to carry the XZ prefix.
        assertTrue(state.anonId.startsWith("XZ"))
        val persisted = PersistedEvents()
        persisted.events[pair] = mutableListOf(AppEvent("a", null, false), AppEvent("b", null, false))
        persisted.events[AccessTokenAppIdPair(null, "app-1")] = mutableListOf(AppEvent("c", null, true))
        // Flushing adds both pairs' events, three in total. The null-token pair becomes a key of
        // its own.
        collection.flushEvents(persisted)
        assertEquals(3, collection.countEvents())
        assertEquals(setOf(pair, AccessTokenAppIdPair(null, "app-1")), collection.getKeys())
        assertEquals(listOf("a", "b"), collection.getStateFor(pair)!!.events.map { it.name })
        // A crashing input leaves the events unread, and the loop fails on them.
        CrashShieldHandler.handleThrowable(persisted, RuntimeException())
        assertThrows(NullPointerException::class.java) { collection.flushEvents(persisted) }
    }

    @Test
    fun grantPolicyChecksCallerOnApi26To28() {
        val provider = Robolectric.setupContentProvider(TestProvider::class.java)
        val adapter = Adapter(22, 0)
        // At the runner's default SDK level no caller check applies, so this call must not throw.
        adapter.enforceGrantPolicy(provider)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 27)
        try {
            assertThrows(SecurityException::class.java) { adapter.enforceGrantPolicy(provider) }
        } finally {
            // Sets SDK_INT back to 35 even if the assertion fails, so later tests do not run at
            // API 27.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    /**
     * A provider whose operations return null or zero; it is only a target for the grant check.
     */
    class TestProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun readsEntityOrNull() {
        val adapter = Adapter(f_2(f_2.Options()), 0)
        // Valid JSON bytes give an entity whose json field holds the parsed object. Bytes that are
        // not JSON, or null, give null.
        assertEquals("sentry", adapter.readEntity("{\"user\":\"sentry\"}".toByteArray())!!.json.getString("user"))
        assertNull(adapter.readEntity("not json".toByteArray()))
        assertNull(adapter.readEntity(null))
    }

    @Test
    fun transportTypes() {
        // Builds capabilities with INTERNET unless internet is false, then adds each given
        // transport.
        fun caps(vararg transports: Int, internet: Boolean = true) = ShadowNetworkCapabilities.newInstance().also { nc ->
            if (internet) shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            transports.forEach { shadowOf(nc).addTransportType(it) }
        }
        assertEquals(listOf("wifi", "vpn"), Adapter.getTransportTypes(caps(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN)))
        assertEquals(listOf("ethernet", "mobile", "bluetooth"), Adapter.getTransportTypes(caps(
            NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_BLUETOOTH)))
        // A transport outside the named set is reported as "other".
        assertEquals(listOf("other"), Adapter.getTransportTypes(caps(NetworkCapabilities.TRANSPORT_LOWPAN)))
        // Without the INTERNET capability the result is "none" even when Wi-Fi is present, the
        // same as for null capabilities.
        assertEquals(listOf("none"), Adapter.getTransportTypes(caps(NetworkCapabilities.TRANSPORT_WIFI, internet = false)))
        assertEquals(listOf("none"), Adapter.getTransportTypes(null))
    }
}
