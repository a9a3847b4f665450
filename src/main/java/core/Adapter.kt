/*
 * Wraps one untyped delegate and exposes several unrelated jobs through it: protocol-buffer field
 * writing over a CodedOutputStream, building a RuntimeComponent's provider graph, scheduling
 * cascading-menu hovers, reporting profile-install results, encoding one barcode format, and
 * keeping a synchronized map of SessionEventsState per AccessTokenAppIdPair. The constructor
 * chosen fixes what delegate holds, and each method casts delegate to the type it needs. So only
 * the methods that match the constructor used will work; the others throw ClassCastException or,
 * on a null delegate, fail their cast. The session-state methods all lock this adapter, and
 * flushEvents and countEvents go through CrashShieldHandler before touching event data. The
 * companion object adds a stateless helper that turns NetworkCapabilities into transport labels.
 */
package core

import android.content.ContentProvider
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.View

import androidx.datastore.preferences.protobuf.ByteString
import androidx.datastore.preferences.protobuf.CodedOutputStream
import androidx.datastore.preferences.protobuf.Internal
import androidx.datastore.preferences.protobuf.MessageLite
import androidx.datastore.preferences.protobuf.Schema
import androidx.profileinstaller.ProfileInstallReceiver

import appevents.AccessTokenAppIdPair
import appevents.AppEvent
import appevents.EventsLogger
import appevents.PersistedEvents
import appevents.SessionEventsState

import common.EncodedMatrix

import compat.IdEvaluator
import compat.SdkImpl
import compat.SdkImpl29
import compat.SdkImpl30
import compat.ViewImpl
import compat.ViewImpl30

import components.Client
import components.CompositeFactory
import components.MenuHoverListener
import components.RuntimeComponent

import crashshield.CrashShieldHandler

import encoder.BarcodeEncoder

import factories.IndexedFactory
import factories.InstanceFactory

import format.BarcodeFormats

import io.sentry.SentryLevel
import io.sentry.android.core.A_2
import io.sentry.q1
import io.sentry.u0_2

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader

import oned.BarcodeWriter

import profile.DiagnosticsCallback

import providers.CachingProvider
import providers.Provider

import facebook.Sdk

import setup.ComponentContext

import utility.IdentifierLoader

class Adapter  : MenuHoverListener, BarcodeEncoder, DiagnosticsCallback {

    /**
     * Each method casts this to a different type, so it must hold the type the called method
     * expects. build is the only method that accepts null here, and it turns that into an
     * IllegalStateException.
     */
    @JvmField
    var delegate: Any? = null

    constructor()
    {
        delegate=io.sentry.transport.p_2();
    }

    /**
     * Gives no body, so delegate keeps its initial null.
     */
    constructor(size:Int)

    constructor(size:Int, extra:Int)
    {
       // Sizes 14 and 15 (empty branches), 16 and the one-argument constructor all leave delegate
       // null. Any size not listed falls to the API-level choice below.
       when (size) {
           13 -> {
               // The session-state methods cast this map to HashMap<AccessTokenAppIdPair,
               // SessionEventsState>. The cast succeeds because generic type arguments are erased
               // at runtime.
               delegate = HashMap<String, String>();
           }

           14 -> {

           }

           15 -> {

           }

           16 -> {
               delegate = null;
           }

           20 -> {
               // The encode method forwards to this writer.
               delegate = BarcodeWriter(0);
           }

           22 -> {
               delegate=A_2( u0_2.d);
           }

           24 -> {
               delegate = io.sentry.util.c_2(IdEvaluator(20));
           }

           26 -> {
               delegate=io.sentry.transport.p_2();
           }

           28 -> {
               delegate=ArrayList<String>()
           }
           else -> {
               // Any unlisted size picks by API level. For example, API 31 gives SdkImpl30, API 29
               // gives SdkImpl29, and API 28 gives SdkImpl.
               if (Build.VERSION.SDK_INT >= 30) {
                   delegate= SdkImpl30()
               } else {
                   if (Build.VERSION.SDK_INT >= 29) {
                       delegate=SdkImpl29()
                   } else {
                       delegate=SdkImpl()
                   }
               }
           }
       }
    }

    constructor(client:Client)
    {
        delegate=client;

    }
    constructor(streams:CodedOutputStream)
    {
        // Throws before anything is stored, so a null stream never becomes the delegate.
        Internal.checkNotNull(streams, "output")
        delegate=streams;
        // Pointing the stream's wrapper back at this adapter lets writeGroup write the group body
        // through this same adapter.
        streams.wrapper=this
    }
    constructor(view: View,size:Int)
    {
        // Only size 12 uses the view, taking its overlay. Every other size ignores the view and
        // picks ViewImpl30 on API 30 and up, or ViewImpl below that.
        delegate = if (size != 12) {
        if (Build.VERSION.SDK_INT >= 30) {
            ViewImpl30()
        } else {
            ViewImpl()
        }
    } else {
        view.overlay
    }
    }

    constructor(controller: Any?,size:Int)
    {
        // Stores the argument unchecked, so it can hold any of the types the other methods cast
        // delegate to.
        delegate = controller
    }

    /**
     * Writes a signed 32-bit integer field to the protocol buffer.
     *
     * @param value the integer to write.
     */
    @Throws(IOException::class)
    fun writeSInt32(i: Int, value: Int) {
        (delegate as CodedOutputStream).writeInt32(i, value shl 1 xor (value shr 31))
    }

    /**
     * Writes a signed 64-bit integer field to the protocol buffer.
     *
     * @param j the long to write.
     */
    @Throws(IOException::class)
    fun writeSInt64(i: Int, j: Long) {
        (delegate as CodedOutputStream).writeUInt64(i, j shl 1 xor (j shr 63))
    }

    /**
     * Writes a 32-bit integer field to the protocol buffer.
     *
     * @param i2 the integer to write.
     */
    @Throws(IOException::class)
    fun writeInt32(i: Int, i2: Int) {
        (delegate as CodedOutputStream).writeInt32(i, i2)
    }

    /**
     * Writes a 64-bit integer field to the protocol buffer.
     *
     * @param j the integer to write.
     */
    @Throws(IOException::class)
    fun writeInt64(i: Int, j: Long) {
        (delegate as CodedOutputStream).writeUInt64(i, j)
    }

    /**
     * Builds a new component from the context set in this builder.
     */
    fun build(): RuntimeComponent {
        // A null delegate gives this IllegalStateException. A non-null delegate of another type
        // fails the cast with ClassCastException instead.
        val context = (delegate as ComponentContext?) ?: throw IllegalStateException("${ComponentContext::class.java.canonicalName} must be set")
        val component = RuntimeComponent()
        component.selfInstance = component

        // The providers are assigned in dependency order, and each later factory casts fields set
        // above it. Moving a step before the ones it reads would make those casts fail on null.
        component.contextFactory = InstanceFactory(context)
        component.contextProvider = CachingProvider.of(IndexedFactory(component.contextFactory as Provider, 2))
        // The pair provider combines the raw context factory with the cached index-2 provider
        // built just above.
        component.pairProvider = CachingProvider.of(q1(component.contextFactory as Provider, component.contextProvider as Provider))
        component.indexedProvider = CachingProvider.of(
            IndexedFactory(
                component.contextFactory as Provider,
                0
            )
        )
        // The composite depends on the pair provider, the index-0 provider and the raw context
        // factory. The root provider is then built on top of it with index 1.
        component.compositeProvider = CachingProvider.of(
            CompositeFactory(
                component.pairProvider as Provider,
                component.indexedProvider as Provider,
                component.contextFactory as Provider
            )
        )
        component.rootProvider = CachingProvider.of(
            IndexedFactory(
                component.compositeProvider as Provider,
                1
            )
        )
        return component
    }


    /**
     * Schedules the hover over [entry] in menu [c], replacing any hover still pending.
     */
    override fun postNext(
        c: MenuModel?, entry: MenuEntry) {
        val menuHost=delegate as CascadingPopup
        // Passing null removes every pending callback on this handler, not only those for c, so at
        // most one hover is ever pending.
        menuHost.handler.removeCallbacksAndMessages(null)
        var nextItem: MenuInfo? = null
        var info:
        MenuInfo?
        var showingMenus=menuHost.showingMenus

        // Looks c up by reference (===) among the menus now showing. If c is not showing, index
        // stays -1 and nothing is posted, though the handler has already been cleared.
        var index = -1
        val l = showingMenus.size
        for (i2 in 0 until l) {
            info = showingMenus[i2] as MenuInfo
            if (c === info.menu) {
                index = i2
                break
            }
        }
        if (index != -1){
            // nextItem is the menu shown right after c, or null when c is last. For example, with
            // three showing menus and c at index 1, nextItem is the one at index 2; with c at
            // index 2, it stays null.
            if (index + 1 < showingMenus.size) {
                nextItem = showingMenus[index + 1] as MenuInfo
            }

           var hoverRunnable=HoverRunnable(this, nextItem, entry, c);
            // Using c as the token is what lets cancelPending(c) remove this runnable. The delay
            // is 200 ms of uptime.
            menuHost.handler.postAtTime(hoverRunnable, c, SystemClock.uptimeMillis() + 200)
        }

    }

    /**
     * Cancels the hover still pending for [menu].
     */
    override fun cancelPending(
        menu: MenuModel?, item: MenuItem) {
        val menuHost=delegate as CascadingPopup
        // Removes only the callbacks posted with this menu as their token, leaving other menus'
        // pending work in place.
        menuHost.handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Logs that the profile is compressed.
     */
    override fun logCompressed() {
        Log.d(
            "ProfileInstaller",
            "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
        )
    }

    /**
     * Logs the install result and sets it as the receiver's result code.
     */
    override fun onResult(resultCode: Int, throwable: Any?) {
        val key: String
        // Codes 9, 0 and any other unlisted value map to an empty string, and that empty string is
        // still logged below.
        when (resultCode) {
            1 -> key =
                "RESULT_INSTALL_SUCCESS"
            2 -> key =
                "RESULT_ALREADY_INSTALLED"
            3 -> key =
                "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> key =
                "RESULT_NOT_WRITABLE"
            5 -> key =
                "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> key =
                "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> key =
                "RESULT_IO_EXCEPTION"
            8 -> key =
                "RESULT_PARSE_EXCEPTION"
            10 -> key =
                "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> key =
                "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> key = ""
        }
        // Codes 6, 7 and 8 are logged at error level together with the throwable. Because of the
        // cast, a non-null throwable that is not a Throwable raises ClassCastException. All other
        // codes log at debug level.
        if (resultCode != 6 && resultCode != 7 && resultCode != 8) {
            Log.d("ProfileInstaller", key)
        } else {
            Log.e("ProfileInstaller", key, (throwable as Throwable?))
        }

        // Runs after logging, so the log line is written even when delegate is not a
        // ProfileInstallReceiver and this cast throws.
        run {
            (delegate as ProfileInstallReceiver).setResultCode(resultCode)

        }

    }



    override fun encode(
        contents: String?,
        format: Int,
        width: Int,
        height: Int,
        hints: Map<*, *>?
    ): EncodedMatrix {
        // Only format 15 is accepted. The contents get a leading "0" and are re-encoded as format
        // 8 with the same size and hints; for example, "12345678901" becomes "012345678901". Any
        // other format throws below, with its name taken from BarcodeFormats.
        if (format == 15) {
            return (delegate as BarcodeWriter).encode(
                "0$contents",
                8,
                width,
                height,
                hints
            )
        }
        throw IllegalArgumentException(
            "Can only encode UPC-A, but got " + BarcodeFormats.nameOf(
                format
            )
        )
    }

    /**
     * Adds the persisted events to their session states.
     */
    @Synchronized
    fun flushEvents(persistedEvents: PersistedEvents) {

        // If persistedEvents is flagged as crashing, or reading its events throws, entrySet stays
        // null and the loop below throws on the !! operator.
        var crashing=CrashShieldHandler.isObjectCrashing(persistedEvents);
        var entrySet: Set<Map.Entry<*, *>>? = null
        if (!crashing) {
            try {
                entrySet = persistedEvents.events.entries
            }catch (e:Throwable){
                CrashShieldHandler.handleThrowable(persistedEvents, e)
            }
        }
        // Each entry pairs a key with its events. The lock here is reentrant, so the @Synchronized
        // call to getOrCreateState inside the loop does not block.
        for (entry in entrySet!!) {


            val key = entry.key as AccessTokenAppIdPair?
            val outcomes = entry.value as List<AppEvent>
            // A null state means no identifier could be loaded, and that entry's events are
            // dropped.
            val state = getOrCreateState(key)
            if (state != null){
                for (outcome in outcomes) {
                    // Events are appended one by one in list order.
                    state.addEvent(outcome)
                }
            }

        }
    }

    /**
     * Checks that the calling package may be granted Uri permissions.
     */
    fun enforceGrantPolicy(provider: ContentProvider)  {

        // This cast only checks that delegate is an A_2 and throws otherwise. The value itself is
        // not used.
        delegate as A_2
        // The package check runs only on API 26 through 28; on other levels the method returns
        // without checking.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 28) {
            val callingPackage = provider.getCallingPackage()
            // The !! throws NullPointerException if the provider has no context yet.
            val packageName = provider.getContext()!!.getPackageName()
            // A null calling package is rejected just like a different one.
            if (callingPackage == null || callingPackage != packageName) {
                throw SecurityException("Provider does not allow for granting of Uri permissions")
            }
        }
    }

    /**
     * Reads the cached entity from its JSON bytes.
     */
    fun readEntity(json: ByteArray?): io.sentry.e_2? {

        // Any failure is caught below: the !! on null json, a decoding error, or a serializer
        // error. Each is logged at ERROR and the method returns null. The use block closes the
        // reader on both paths.
        try {
            BufferedReader(
                    InputStreamReader(
                        ByteArrayInputStream(json!!),
                        io.sentry.cache.f_2.c)
                ).use { reader ->
                    return (delegate as io.sentry.cache.f_2).a.getSerializer().a(reader, io.sentry.e_2::class.java) as io.sentry.e_2?
                }
        } catch (e: Throwable) {
            (delegate as io.sentry.cache.f_2).a.getLogger().i(
                SentryLevel.ERROR,
                e,
                "Error reading entity from scope cache"
            )
            return null
        }
    }

    /**
     * Only looks up the state and never creates one, so a missing key gives null.
     */
    @Synchronized
    fun getStateFor(accessTokenAppIdPair: AccessTokenAppIdPair): SessionEventsState? {
        var map = delegate as HashMap<AccessTokenAppIdPair, SessionEventsState>;
        return  map[accessTokenAppIdPair];
    }

    /**
     * Locks the adapter first, then each state in turn. A state flagged as crashing adds nothing.
     * A state whose event read throws is reported to CrashShieldHandler and also adds nothing. For
     * example, states with 3 and 2 events give 5, or 3 if the second is flagged.
     */
    @Synchronized
    fun countEvents(): Int {
        var count = 0;

        val objs = (delegate as HashMap<AccessTokenAppIdPair, SessionEventsState>).values

        for (state in objs) {
            synchronized(state) {
                val crashing = CrashShieldHandler.isObjectCrashing(state);
                if (!crashing) {
                    try {
                        count += state.events.size;
                    } catch (e: Throwable) {
                        CrashShieldHandler.handleThrowable(state, e)
                    }
                }

            }

        }

        return count
    }

    /**
     * Returns the stored state when there is one. Otherwise it builds a state from the loaded
     * identifier string and the anonymous device GUID, and the key itself plays no part in
     * building it. A null key is allowed, because HashMap accepts null keys.
     */
    @Synchronized
    fun getOrCreateState(accessTokenAppIdPair: AccessTokenAppIdPair?): SessionEventsState? {
       var newState: SessionEventsState? = null
        var  map = (delegate as HashMap<AccessTokenAppIdPair?, SessionEventsState>);
        val state: SessionEventsState? = map[accessTokenAppIdPair]

        if (state != null) {
             newState = state
        }

        if (newState == null) {
            val context = Sdk.applicationContext();

            val jsonStr = IdentifierLoader.load(context);

            // When no identifier loads, null is returned and nothing is stored, so the next call
            // tries again.
            if (jsonStr != null) {
                newState =
                    SessionEventsState(jsonStr, EventsLogger.shared.getAnonymousAppDeviceGuid(context))

            }

        }

        if (newState == null) {
           return null;
        }
        // Also re-puts a state that already existed, which leaves the map unchanged.
        map[accessTokenAppIdPair] = newState
        return newState
    }

    @Synchronized
    fun getKeys(): Set<AccessTokenAppIdPair> {

        var map = delegate as HashMap<AccessTokenAppIdPair, SessionEventsState>;

        // HashMap.keys is a live view, not a copy. Later inserts show through it, and iterating it
        // outside this lock while getOrCreateState adds a key can throw
        // ConcurrentModificationException.
        val keys=
                map.keys;
        return keys;

    }

    @Throws(IOException::class)
    fun writeBool(i: Int, z: Boolean) {
        (delegate as CodedOutputStream).writeBool(i, z)
    }

    @Throws(IOException::class)
    fun writeBytes(i: Int, iVar: ByteString) {
        (delegate as CodedOutputStream).writeBytes(i, iVar)
    }

    @Throws(IOException::class)
    fun writeDouble(i: Int, d: Double) {
        val streams: CodedOutputStream = delegate as CodedOutputStream
        // Raw bits keep NaN payloads unchanged. The value goes out as an 8-byte fixed64 field.
        val doubleToLong = java.lang.Double.doubleToRawLongBits(d)
        streams.writeFixed64(i, doubleToLong)
    }

    @Throws(IOException::class)
    fun writeFixed32(i: Int, i2: Int) {
        (delegate as CodedOutputStream).writeFixed32(i, i2)
    }

    @Throws(IOException::class)
    fun writeUInt32(i: Int, i2: Int) {
        (delegate as CodedOutputStream).writeUInt32(i, i2)
    }

    @Throws(IOException::class)
    fun writeFixed64(i: Int, j: Long) {
        (delegate as CodedOutputStream).writeFixed64(i, j)
    }

    @Throws(IOException::class)
    fun writeFloat(value: Float, fieldNumber: Int) {
        val streams: CodedOutputStream = delegate as CodedOutputStream
        // Raw float bits are written as a fixed 32-bit value, like writeFixed32.
        val floatToIntBits = java.lang.Float.floatToRawIntBits(value)
        streams.writeFixed32(fieldNumber, floatToIntBits)
    }

    @Throws(IOException::class)
    fun writeGroup(i: Int, schema: Schema, obj: Any?) {
        val streams: CodedOutputStream = delegate as CodedOutputStream
        val message: MessageLite = obj as MessageLite
        // A group is framed by a start tag (wire type 3) and an end tag (wire type 4) with the
        // same field number; the body is written between them through streams.wrapper, which the
        // CodedOutputStream constructor set to this adapter.
        streams.writeTag(i, 3)
        schema.writeTo(streams.wrapper, message)
        streams.writeTag(i, 4)
    }

    /**
     * Signed fixed32 has the same bytes on the wire as fixed32, so this writes the value exactly
     * as writeFixed32 does.
     */
    @Throws(IOException::class)
    fun writeSFixed32(i: Int, i2: Int) {
        (delegate as CodedOutputStream).writeFixed32(i, i2)
    }

    @Throws(IOException::class)
    fun writeUInt64(i: Int, j: Long) {
        (delegate as CodedOutputStream).writeUInt64(i, j)
    }

    @Throws(IOException::class)
    fun writeMessage(i: Int, schema: Schema, obj: Any?) {
        val streams: CodedOutputStream = delegate as CodedOutputStream
        val message: MessageLite? = obj as MessageLite?
        streams.writeMessage(i, message, schema)
    }

    /**
     * Enum values are written as their number, encoded as a uint32 varint.
     */
    @Throws(IOException::class)
    fun writeEnum(i: Int, i2: Int) {
        (delegate as CodedOutputStream).writeUInt32(i, i2)
    }

    /**
     * Shares writeFixed64's encoding, because the 64 bits are written unchanged whether signed or
     * not.
     */
    @Throws(IOException::class)
    fun writeSFixed64(i: Int, j: Long) {
        (delegate as CodedOutputStream).writeFixed64(i, j)
    }



    companion object {
     @JvmStatic
     fun getTransportTypes( nc:NetworkCapabilities?):ArrayList<String> {
       var transportTypes = ArrayList<String>()
       // A null capability object, or a network without the INTERNET capability, gives exactly
       // ["none"].
       if (nc == null||  !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ) {
           transportTypes.add("none")
       } else {
           // Labels are added in a fixed order: wifi, ethernet, vpn, mobile, bluetooth. Wi-Fi and
           // Wi-Fi Aware share the one "wifi" label, so a VPN over cellular gives ["vpn",
           // "mobile"].
           if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE) ) {
               transportTypes.add("wifi")
           }


           if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
               transportTypes.add("ethernet")
           }

           if (  nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
               transportTypes.add("vpn")

           }

           if (  nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)){
               transportTypes.add("mobile")

           }
           if (   nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
               transportTypes.add("bluetooth")
           }

           // INTERNET always holds in this branch, so a network with none of the checked
           // transports is reported as ["other"]. The returned list is therefore never empty.
           if (transportTypes.isEmpty() && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
               transportTypes.add("other")
           }

           if(transportTypes.isEmpty()) {
               transportTypes.add("none")
           }

       }
           return transportTypes;
    }
}
}
