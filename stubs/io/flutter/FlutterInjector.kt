// Stand-in for the Flutter engine's injector (the engine is not rebuilt here): gives the loader
// that names the app bundle's path.
package io.flutter

/**
 * Flutter reads this path from the app's configuration; here it is fixed.
 */
class FlutterInjector private constructor() {
    private val loader = FlutterLoader()

    fun flutterLoader() = loader

    class FlutterLoader {
        fun findAppBundlePath() = "flutter_assets"
    }

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance() = instance
    }
}
