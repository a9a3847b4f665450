package downloader

import io.flutter.plugin.common.MethodChannel

/**
 * Volatile, so a channel set on one thread is seen by the others.
 */
object CallbackChannels {
    /** The channel to the Dart callback dispatcher, once made. */
    @Volatile
    var callbackChannel: MethodChannel? = null
}
