package utility

import callbacks.FeatureCallback
import java.util.Collections

enum class SdkFeature {
    AAM, RestrictiveDataFiltering, PrivacyProtection, EventDeactivation, BannedParamFiltering, IapLogging,
    StdParamEnforcement, ProtectedMode, MACARuleMatching, BlocklistEvents, FilterRedactedEvents,
    FilterSensitiveParams, CloudBridge, GPSARATriggers, GPSPACAProcessing, GPSTopicsObservation,
}

/**
 * check answers synchronously on the caller's thread; an empty switchedOff means every feature is
 * on.
 */
object Features {
    /** The gatekeeper settings: the features switched off; every other feature is on. */
    val switchedOff: MutableSet<SdkFeature> = Collections.synchronizedSet(HashSet())

    /** The modules that feature callbacks switched on. */
    val enabledModules: MutableSet<Int> = Collections.synchronizedSet(HashSet())

    /** Calls [callback] back with whether [feature] is on. */
    fun check(callback: FeatureCallback, feature: SdkFeature) = callback.onCompleted(feature !in switchedOff)
}
