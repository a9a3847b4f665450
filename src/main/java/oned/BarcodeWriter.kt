package oned

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.oned.EAN13Writer
import common.EncodedMatrix

/** Draws EAN-13 barcodes through ZXing; formats are numbered as in BarcodeFormats. */
class BarcodeWriter(val kind: Int) {
    fun encode(contents: String?, format: Int, width: Int, height: Int, hints: Map<*, *>?): EncodedMatrix {
        // format - 1 turns the shared numbering into the ZXing ordinal; EAN13Writer throws
        // IllegalArgumentException for any format but EAN_13.
        @Suppress("UNCHECKED_CAST")
        return EAN13Writer().encode(contents, BarcodeFormat.entries[format - 1], width, height, hints as Map<EncodeHintType, *>?)
    }
}
