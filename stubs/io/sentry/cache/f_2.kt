// Stand-in for an error-reporting SDK's scope cache: its options give the serializer that parses
// JSON into a type and the logger that reports failures.
package io.sentry.cache

import io.sentry.SentryLevel
import io.sentry.SystemOutLogger
import java.io.Reader
import java.nio.charset.Charset
import org.json.JSONObject

class f_2(@JvmField val a: Options) {
    class Options {
        private val serializer = Serializer()
        private val logger = Logger()

        fun getSerializer() = serializer

        fun getLogger() = logger
    }

    class Serializer {
        /** Parses the reader's JSON object into [type], which takes it in its constructor. */
        fun a(reader: Reader, type: Class<*>): Any =
            type.getConstructor(JSONObject::class.java).newInstance(JSONObject(reader.readText()))
    }

    class Logger {
        private val out = SystemOutLogger()

        fun i(level: SentryLevel, throwable: Throwable, message: String) = out.log(level, message, throwable)
    }

    companion object {
        @JvmField
        val c: Charset = Charsets.UTF_8
    }
}
