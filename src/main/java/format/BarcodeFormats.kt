package format

import com.google.zxing.BarcodeFormat

/**
 * nameOf(1) names ordinal 0; an n of 0 or less throws IndexOutOfBoundsException.
 */
object BarcodeFormats {
    /** The name of format [n], ZXing's BarcodeFormat ordinal plus one. */
    fun nameOf(n: Int) = BarcodeFormat.entries[n - 1].name
}
