/*
 * Small helpers: a hex message digest and debug logging of exceptions and behaviour-tagged
 * messages.
 */
package utility

import android.util.Log
import facebook.LogBehavior
import java.security.MessageDigest

object SdkUtils {
    /** The hex digest of [bytes] with [algorithm]; null when the algorithm is unknown. */
    fun digest(algorithm: String, bytes: ByteArray): String? = try {
        // Each byte becomes two lowercase hex digits, so MD5 gives 32 characters.
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
    } catch (_: Exception) {
        // getInstance throws NoSuchAlgorithmException for an unknown name, caught here.
        null
    }

    fun logException(tag: String, e: Exception) {
        Log.d(tag, "Got unexpected exception: $e")
    }
}

class SdkLogger {
    companion object logger {
        fun log(behavior: LogBehavior, tag: String, message: String) {
            Log.d(tag, "$behavior: $message")
        }
    }
}
