package facebook

import android.content.Context

/** The SDK's settings: the context and application id it was started with, and the graph address. */
object Sdk {
    /**
     * The same object as Sdk itself.
     */
    val instance = this

    /**
     * Both are lateinit: applicationContext() and applicationId() throw
     * UninitializedPropertyAccessException before initialize.
     */
    private lateinit var context: Context
    private lateinit var applicationId: String

    /** The address of the graph server that requests are sent to. */
    @Volatile
    var graphAddress = "https://graph.facebook.com"

    /** Sets the context and application id, once at start. */
    fun initialize(context: Context, applicationId: String) {
        // The application context outlives any activity, so keeping it holds no activity alive.
        this.context = context.applicationContext
        this.applicationId = applicationId
    }

    fun applicationContext() = context

    fun applicationId() = applicationId

    /** Whether the app limits event usage: a stored setting, false by default. */
    fun isEventUsageLimited(context: Context) = context
        .getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
        .getBoolean("limitEventUsage", false)
}

class SdkException(message: String, cause: Throwable?) : RuntimeException(message, cause)

enum class LogBehavior { APP_EVENTS }
