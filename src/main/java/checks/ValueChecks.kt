package checks

object ValueChecks {
    /** Throws NullPointerException for null. */
    fun verify(value: Any?) {
        // Any non-null value passes, whatever its type.
        if (value == null) throw NullPointerException()
    }
}
