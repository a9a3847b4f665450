/*
 * Declares encoding contents into a barcode bit matrix of a given size.
 */
package encoder

import common.EncodedMatrix

interface BarcodeEncoder {
    fun encode(contents: String?, format: Int, width: Int, height: Int, hints: Map<*, *>?): EncodedMatrix
}
