package profile

/** Diagnostics and results of a profile install. */
interface DiagnosticsCallback {
    fun logCompressed()

    /**
     * throwable is Any?, so implementations must accept null and values that are not Throwables.
     */
    fun onResult(resultCode: Int, throwable: Any?)
}
