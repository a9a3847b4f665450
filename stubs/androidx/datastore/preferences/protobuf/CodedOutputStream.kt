// Stand-in for the protobuf runtime's coded output stream: writes protobuf wire bytes to a stream.
package androidx.datastore.preferences.protobuf

import core.Adapter
import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Bytes go straight to the stream and no flush() is needed, unlike protobuf's CodedOutputStream,
 * which buffers until flush().
 */
class CodedOutputStream(private val out: OutputStream) {
    /** The writer that schemas write nested fields through. */
    lateinit var wrapper: Adapter

    /** Writes the tag of field [field] with wire type [wireType]. */
    fun writeTag(field: Int, wireType: Int) = varint((field shl 3 or wireType).toLong())

    /** int32: a negative value is sign-extended to ten bytes. */
    fun writeInt32(field: Int, value: Int) {
        writeTag(field, 0)
        varint(value.toLong())
    }

    fun writeUInt32(field: Int, value: Int) {
        writeTag(field, 0)
        varint(value.toLong() and 0xFFFFFFFFL)
    }

    fun writeUInt64(field: Int, value: Long) {
        writeTag(field, 0)
        varint(value)
    }

    fun writeBool(field: Int, value: Boolean) = writeUInt32(field, if (value) 1 else 0)

    fun writeBytes(field: Int, value: ByteString) {
        writeTag(field, 2)
        varint(value.bytes.size.toLong())
        out.write(value.bytes)
    }

    /** Little-endian. */
    fun writeFixed64(field: Int, value: Long) {
        writeTag(field, 1)
        fixed(value, 8)
    }

    /** Little-endian. */
    fun writeFixed32(field: Int, value: Int) {
        writeTag(field, 5)
        fixed(value.toLong(), 4)
    }

    /** A length-delimited message whose fields [schema] writes. */
    fun writeMessage(field: Int, message: MessageLite?, schema: Schema) {
        val body = ByteArrayOutputStream()
        val nested = CodedOutputStream(body)
        schema.writeTo(Adapter(nested), message)
        writeBytes(field, ByteString(body.toByteArray()))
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

interface MessageLite

class ByteString(val bytes: ByteArray)

/** A message's schema: writeTo() writes the message's fields through the writer. */
fun interface Schema {
    fun writeTo(writer: Adapter, message: MessageLite?)
}

object Internal {
    fun <T> checkNotNull(value: T?, name: String): T = value ?: throw NullPointerException("$name == null")
}
