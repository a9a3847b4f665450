// Stand-in for the protobuf runtime's coded output stream: writes protobuf wire bytes to a stream.
package androidx.datastore.preferences.protobuf

import core.Adapter
import java.io.ByteArrayOutputStream
import java.io.OutputStream

class p_2(private val out: OutputStream) {
    /** The writer that schemas write nested fields through. */
    lateinit var c: Adapter

    /** Writes the tag of field [field] with wire type [wireType]. */
    fun X(field: Int, wireType: Int) = varint((field shl 3 or wireType).toLong())

    /** int32: a negative value is sign-extended to ten bytes. */
    fun Y(field: Int, value: Int) {
        X(field, 0)
        varint(value.toLong())
    }

    /** uint32. */
    fun N(field: Int, value: Int) {
        X(field, 0)
        varint(value.toLong() and 0xFFFFFFFFL)
    }

    /** 64-bit varint. */
    fun a0(field: Int, value: Long) {
        X(field, 0)
        varint(value)
    }

    fun J(field: Int, value: Boolean) = N(field, if (value) 1 else 0)

    fun L(field: Int, value: i_2) {
        X(field, 2)
        varint(value.bytes.size.toLong())
        out.write(value.bytes)
    }

    /** fixed64, little-endian. */
    fun P(field: Int, value: Long) {
        X(field, 1)
        fixed(value, 8)
    }

    /** fixed32, little-endian. */
    fun R(field: Int, value: Int) {
        X(field, 5)
        fixed(value.toLong(), 4)
    }

    /** A length-delimited message whose fields [schema] writes. */
    fun T(field: Int, message: b_2?, schema: j0_2) {
        val body = ByteArrayOutputStream()
        val nested = p_2(body)
        schema.e(Adapter(nested), message)
        L(field, i_2(body.toByteArray()))
    }

    private fun varint(value: Long) {
        var v = value
        while (v and 0x7FL.inv() != 0L) {
            out.write((v and 0x7F or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
    }

    private fun fixed(value: Long, size: Int) {
        for (i in 0 until size) out.write((value ushr (8 * i)).toInt() and 0xFF)
    }
}

/** A message. */
interface b_2

/** Bytes. */
class i_2(val bytes: ByteArray)

/** A message's schema: e() writes the message's fields through the writer. */
fun interface j0_2 {
    fun e(writer: Adapter, message: b_2?)
}

object E_2 {
    /** Null check. */
    fun <T> a(value: T?, name: String): T = value ?: throw NullPointerException("$name == null")
}
