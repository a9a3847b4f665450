package widget

import android.graphics.Typeface

/** Receives a loaded typeface. */
fun interface FontCallback {
    /**
     * typeface is declared non-null in Kotlin.
     */
    fun onTypeface(typeface: Typeface)
}
