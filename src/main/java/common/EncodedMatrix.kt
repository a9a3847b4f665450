package common

/** The drawn bars of a barcode. */
typealias EncodedMatrix = com.google.zxing.common.BitMatrix
