package callbacks

import utility.Features

/** The answer to a feature check: when the feature is on, module [n] is switched on. */
class FeatureCallback(val n: Int) {
    fun onCompleted(enabled: Boolean) {
        // A disabled feature changes nothing; the set is synchronized, so any thread may answer.
        if (enabled) Features.enabledModules.add(n)
    }
}
