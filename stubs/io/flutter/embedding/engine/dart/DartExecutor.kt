// Stand-in for the Flutter engine's Dart executor (no Dart runs here): keeps the callback it was
// asked to run, and is its own binary messenger.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import io.flutter.view.FlutterCallbackInformation

class DartExecutor {
    var callback: DartCallback? = null
        private set

    val binaryMessenger: Any get() = this

    /**
     * A second call replaces the stored callback; Flutter ignores a rerun.
     */
    fun executeDartCallback(callback: DartCallback) {
        this.callback = callback
    }

    class DartCallback(val assets: AssetManager, val bundlePath: String, val information: FlutterCallbackInformation)
}
