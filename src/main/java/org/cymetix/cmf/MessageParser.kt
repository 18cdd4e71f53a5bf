package org.cymetix.cmf

import java.io.StreamCorruptedException
import java.nio.charset.StandardCharsets

/**
 * Reads a CMF message field by field, the reverse of [MessageBuilder].
 *
 * Each [next] reads one whole field (tag and value) from the window [offset, offset + length) of
 * [data]; [tag], [type] and the value getters then describe that field, and [consumed] is the
 * offset just past it.
 */
class MessageParser(private val data: ByteArray, offset: Int, length: Int) {
    enum class State {
        FOUND_TAG,
        END_OF_DOCUMENT,
        ERROR,
    }

    private val end = offset + length
    private var position = offset
    private var value: Any? = null

    var tag: Int = 0
        private set
    var type: ValueType = ValueType.POSITIVE_NUMBER
        private set

    init {
        require(offset >= 0 && length >= 0 && end <= data.size) { "Invalid CMF window" }
    }

    /**
     * Reads the next field. END_OF_DOCUMENT at the end of the window; ERROR for an unknown type,
     * a corrupt VarInt or a value that runs past the window, after which the position stays put.
     */
    fun next(): State {
        if (position >= end) return State.END_OF_DOCUMENT
        try {
            var pos = position
            val first = data[pos++].toInt() and 0xFF
            val fieldType = ValueType.of(first and 7) ?: return State.ERROR
            var fieldTag = first ushr 3
            if (fieldTag == 31) {
                val varInt = VarInt(data, pos, end)
                val longTag = varInt.unserialize()
                if (longTag > Int.MAX_VALUE) return State.ERROR
                fieldTag = longTag.toInt()
                pos = varInt.position
            }
            val fieldValue: Any = when (fieldType) {
                ValueType.POSITIVE_NUMBER, ValueType.NEGATIVE_NUMBER -> {
                    val varInt = VarInt(data, pos, end)
                    val n = varInt.unserialize()
                    pos = varInt.position
                    if (fieldType == ValueType.NEGATIVE_NUMBER) -n else n
                }
                ValueType.STRING, ValueType.BYTEARRAY -> {
                    val varInt = VarInt(data, pos, end)
                    val size = varInt.unserialize()
                    pos = varInt.position
                    if (size > end - pos) return State.ERROR
                    val bytes = data.copyOfRange(pos, pos + size.toInt())
                    pos += size.toInt()
                    if (fieldType == ValueType.STRING) String(bytes, StandardCharsets.UTF_8) else bytes
                }
                ValueType.BOOL_TRUE -> true
                ValueType.BOOL_FALSE -> false
                ValueType.DOUBLE -> {
                    if (end - pos < 8) return State.ERROR
                    var bits = 0L
                    for (i in 7 downTo 0) bits = (bits shl 8) or (data[pos + i].toLong() and 0xFF)
                    pos += 8
                    java.lang.Double.longBitsToDouble(bits)
                }
            }
            tag = fieldTag
            type = fieldType
            value = fieldValue
            position = pos
            return State.FOUND_TAG
        } catch (e: StreamCorruptedException) {
            return State.ERROR
        }
    }

    /** The offset just past the last field read. */
    fun consumed(): Int = position

    val long: Long
        get() = value as? Long ?: throw IllegalStateException("CMF field $tag is not a number")

    val string: String
        get() = value as? String ?: throw IllegalStateException("CMF field $tag is not a string")

    val byteArray: ByteArray
        get() = value as? ByteArray ?: throw IllegalStateException("CMF field $tag is not a byte array")

    val boolean: Boolean
        get() = value as? Boolean ?: throw IllegalStateException("CMF field $tag is not a boolean")

    val double: Double
        get() = value as? Double ?: throw IllegalStateException("CMF field $tag is not a double")
}
