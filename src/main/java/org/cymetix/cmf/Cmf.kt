package org.cymetix.cmf

import java.io.StreamCorruptedException

object Cmf {
    /**
     * The CMF (CompactMessageFormat) encodes a message as a sequence of fields.
     *
     * Each message is made from a bunch of fields.
     * Message (fields)
     * Field (Tag + Value)
     * Tag (Type + Num)
     * Type is part of the tag, in the lower 3 bits of the first byte of the tag.
     * Num is the tag number. Numbers below 31 are stored in the upper 5 bits of that
     * first byte, larger numbers follow it as a VarInt.
     *
     * The list of types:
     * 0 : PositiveNumber (on top of tag, a VarInt is placed to encode a '>= 0' number)
     * 1 : NegativeNumber (on top of tag, a VarInt is placed to encode a '< 0' number)
     * 2 : String (on top of the Tag, a VarInt to encode the size of the UTF-8 data it holds)
     * 3 : ByteArray (as String, a byte-array)
     * 4 : Boolean, True
     * 5 : Boolean, False
     * 6 : Double (fixed size: 8 bytes little endian)
     */
    const val POSITIVE_NUMBER = 0
    const val NEGATIVE_NUMBER = 1
    const val STRING = 2
    const val BYTEARRAY = 3
    const val BOOL_TRUE = 4
    const val BOOL_FALSE = 5
    const val DOUBLE = 6

    @JvmStatic
    fun encodeVarInt(value: Long): ByteArray {
        return MessageBuilder.encodeVarInt(value)
    }

    @JvmStatic
    fun decodeVarInt(data: ByteArray, position: Int): LongArray {
        val varInt = VarInt(data, position)
        return try {
            // The array is [value, position]; unserialize() runs before position is read, so the
            // second element is the offset just past the VarInt.
            longArrayOf(varInt.unserialize(), varInt.position.toLong())
        } catch (ex: StreamCorruptedException) {
            // Corrupt input surfaces as the unchecked IllegalStateException, with the original
            // kept as cause.
            throw IllegalStateException(ex.message, ex)
        }
    }

    @JvmStatic
    fun encodeTag(tag: Int, valueType: Int): ByteArray {
        require(tag >= 0) { "CMF tag must be non-negative" }
        require(valueType in 0..7) { "CMF value type out of range" }

        // Tags 0..30 share one byte with the type: tag 5 of type STRING gives (5 shl 3) + 2 =
        // 0x2A. The value 31 in the upper bits is kept as the marker for a longer tag.
        if (tag < 31) {
            return byteArrayOf((((tag shl 3) + valueType) and 0xFF).toByte())
        }

        val varInt = MessageBuilder.encodeVarInt(tag.toLong())
        val data = ByteArray(varInt.size + 1)
        // 248 is 31 shl 3, the marker; tag 40 of type 0 becomes 0xF8 followed by the VarInt 0x28.
        data[0] = ((valueType or 248) and 0xFF).toByte()
        System.arraycopy(varInt, 0, data, 1, varInt.size)
        return data
    }

    /**
     * Numbers go through the Long overload of MessageBuilder, so Long.MIN_VALUE is rejected there.
     */
    class CMFBuilder {
        private val delegate: MessageBuilder = MessageBuilder()

        fun addNumber(tag: Int, value: Long) {
            delegate.add(tag, value)
        }

        fun addBytes(tag: Int, value: ByteArray) {
            delegate.add(tag, value)
        }

        fun addString(tag: Int, value: String) {
            delegate.add(tag, value)
        }

        fun addBoolean(tag: Int, value: Boolean) {
            delegate.add(tag, value)
        }

        fun toBytes(): ByteArray {
            return delegate.getBytes()
        }
    }

    /**
     * The explicit tag(), valueType() and value() sit next to the generated getters for callers
     * using method-call style.
     */
    data class CMFField(val tag: Int, val valueType: Int, val value: Any) {
        fun tag(): Int {
            return tag
        }

        fun valueType(): Int {
            return valueType
        }

        fun value(): Any {
            return value
        }
    }

    @JvmStatic
    fun parseMessage(data: ByteArray?): List<CMFField> {
        if (data == null) throw IllegalArgumentException("data must not be null")
        val fields = ArrayList<CMFField>()
        val parser = MessageParser(data, 0, data.size)
        while (true) {
            val state = parser.next()
            if (state == MessageParser.State.END_OF_DOCUMENT) {
                break
            }
            // ERROR aborts the whole parse; no partial list is returned.
            if (state == MessageParser.State.ERROR) {
                throw IllegalArgumentException("CMF field exceeds message size")
            }

            val tag = parser.tag
            val type = parser.type
            val valueType = type.value
            // This when has no else, so adding a ValueType constant stops compilation here until
            // it is handled.
            val value = when (type) {
                ValueType.POSITIVE_NUMBER, ValueType.NEGATIVE_NUMBER -> parser.long
                ValueType.STRING -> parser.string
                ValueType.BYTEARRAY -> parser.byteArray
                ValueType.BOOL_TRUE, ValueType.BOOL_FALSE -> parser.boolean
                ValueType.DOUBLE -> parser.double
            }
            // !! turns a null from the parser into a NullPointerException instead of storing it.
            fields.add(CMFField(tag, valueType, value!!))
        }
        return fields
    }
}
