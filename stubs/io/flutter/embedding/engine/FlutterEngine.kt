// Stand-in for the Flutter engine (not rebuilt here): holds the Dart executor and runs no Dart.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(val context: Context, val args: Array<String>?, val autoRegister: Boolean) {
    val dartExecutor = DartExecutor()

    // Nothing runs in this stand-in, so there is nothing to release.
    fun destroy() {}
}
