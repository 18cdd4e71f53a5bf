package org.cymetix.cmf

import java.nio.charset.StandardCharsets

/**
 * The MessageBuilder is our main way of serializing to the CMF format (Compact Message Format)
 * The resulting message is a sequence of Tags and Values, each tagged value is a field.
 */
class MessageBuilder {
    private var buf = ByteArray(64)
    private var count = 0

    /**
     * Add a number into the serialized data.
     * Relatively smaller values take less space in the CMF format.
     * @param tag an identifier that lets you identify the field (not globally unique!)
     * @param value any number
     */
    fun add(tag: Int, value: Long) {
        val vt = when {
            value >= 0L -> ValueType.POSITIVE_NUMBER
            // -Long.MIN_VALUE overflows back to Long.MIN_VALUE, so its magnitude has no
            // non-negative form for the VarInt.
            value == Long.MIN_VALUE -> throw IllegalArgumentException(
                "Cannot encode Long.MIN_VALUE as a signed CMF number"
            )
            else -> ValueType.NEGATIVE_NUMBER
        }

        writeTag(tag, vt)

        // Negative values store their magnitude under NEGATIVE_NUMBER: -5 is written as type 1
        // followed by VarInt 5.
        val num = if (value < 0L) -value else value
        writeVarInt(num)
    }

    /**
     * Add a number into the serialized data.
     * Relatively smaller values take less space in the CMF format.
     * @param tag an identifier that lets you identify the field (not globally unique!)
     * @param value any number
     */
    fun add(tag: Int, value: Int) {
        add(tag, value.toLong())
    }

    /**
     * Add an UTF-8 String into the serialized data.
     * @param tag an identifier that lets you identify the field (not globally unique!)
     * @param value any UTF-8 string, can be empty or null. null value ignores this call completely.
     */
    fun add(tag: Int, value: String?) {
        if (value == null) return

        // The length written is the UTF-8 byte count, not the char count: "é" gives 2.
        val data: ByteArray = value.toByteArray(StandardCharsets.UTF_8)

        writeTag(tag, ValueType.STRING)
        writeVarInt(data.size.toLong())
        writeBytes(data)
    }

    /**
     * Add a ByteArray into the serialized data.
     * @param tag an identifier that lets you identify the field (not globally unique!)
     * @param value Any data as a byte-array. the length of the data is recorded before it.
     */
    fun add(tag: Int, value: ByteArray?) {
        if (value == null) return

        writeTag(tag, ValueType.BYTEARRAY)
        writeVarInt(value.size.toLong())
        writeBytes(value)
    }

    /**
     * Add a Boolean into the serialized data.
     * @param tag an identifier that lets you identify the field (not globally unique!)
     * @param value either true or false.
     */
    fun add(tag: Int, value: Boolean) {
        writeTag(tag, if (value) ValueType.BOOL_TRUE else ValueType.BOOL_FALSE)
    }

    /**
     * Add a double into the serialized data.
     * @param tag an identifier that lets you identify the field (not globally unique!)
     * @param value a 64-bit floating point value.
     */
    fun add(tag: Int, value: Double) {
        writeTag(tag, ValueType.DOUBLE)

        val v = java.lang.Double.doubleToLongBits(value)
        // Reserves all 8 bytes once; least significant byte first, so 1.0 (bits
        // 0x3FF0000000000000) is written as six 00 bytes, then F0 3F.
        ensureCapacity(8)
        writeByte((v and 0xFF).toInt())
        writeByte(((v ushr 8) and 0xFF).toInt())
        writeByte(((v ushr 16) and 0xFF).toInt())
        writeByte(((v ushr 24) and 0xFF).toInt())
        writeByte(((v ushr 32) and 0xFF).toInt())
        writeByte(((v ushr 40) and 0xFF).toInt())
        writeByte(((v ushr 48) and 0xFF).toInt())
        writeByte(((v ushr 56) and 0xFF).toInt())
    }

    fun add(tag: Int, value: Float) {
        add(tag, value.toDouble())
    }

    /**
     * @return the position/size of the message builder.
     */
    fun getPosition(): Int {
        return count
    }

    private fun writeTag(tag: Int, type: ValueType) {
        if (tag < 0) throw IllegalArgumentException("CMF tag may not be negative")

        // The upper 5 bits hold tags 0..30; 31 is the marker for a VarInt tag, so the test is <
        // 31.
        if (tag < 31) {
            assert(tag < 32)
            writeByte((tag shl 3) + type.value)
        } else {
            // Marker bits 31 shl 3, type in the low 3 bits, then the tag as a VarInt.
            writeByte(type.value or 248)
            writeVarInt(tag.toLong())
        }
    }

    private fun writeByte(value: Int) {
        ensureCapacity(1)
        buf[count++] = value.toByte()
    }

    private fun writeBytes(value: ByteArray) {
        ensureCapacity(value.size)
        System.arraycopy(value, 0, buf, count, value.size)
        count += value.size
    }

    private fun ensureCapacity(extra: Int) {
        val required = count + extra
        if (required > buf.size) {
            // Doubles until large enough; if the shift overflows to zero or below, the exact
            // required size is used instead. A 64-byte buffer needing 200 grows to 256.
            var newSize = buf.size
            do {
                newSize = newSize shl 1
            } while (newSize < required && newSize > 0)
            if (newSize <= 0) newSize = required
            buf = buf.copyOf(newSize)
        }
    }

    private fun writeVarInt(value: Long) {
        if (value < 0) throw IllegalArgumentException("VarInt value must be non-negative")

        var v = value
        // Reserves the 10-byte maximum up front because bytes go into buf before the length is
        // known; count only moves once the encoding is complete.
        ensureCapacity(10)
        val base = count
        for (pos in 0 until 10) {
            // Bytes come out least significant first; every byte but the first produced gets the
            // continuation bit 0x80, and that first one ends up last after the reversal.
            buf[base + pos] = ((v and 0x7FL) or (if (pos != 0) 0x80L else 0L)).toByte()
            if (v <= 0x7FL) {
                // Reverse the bytes into the correct order.
                for (i in pos / 2 downTo 0) {
                    val tmp = buf[base + i]
                    buf[base + i] = buf[base + pos - i]
                    buf[base + pos - i] = tmp
                }
                count = base + pos + 1
                return
            }
            // Subtracting one after the shift shifts each longer form past the shorter ones.
            // Example: 128 gives 0x00, then (128 shr 7) - 1 = 0 gives 0x80, reversed to 80 00; 127
            // stays the single byte 7F.
            v = (v shr 7) - 1L
        }
        throw IllegalArgumentException("VarInt value is too large")
    }

    /**
     * Reset the builder.
     */
    fun clear() {
        // Keeps the grown buffer; only the write position goes back to 0.
        count = 0
    }

    /**
     * @return a copy of the data. It will be of size getPosition()
     */
    fun getBytes(): ByteArray {
        // Copies only the first count bytes, so later writes do not change the returned array.
        return buf.copyOf(count)
    }

    fun getSize(): Int {
        return count
    }

    companion object {
        /**
         * Utility method to encode a VarInt without a full message builder
         * @param value the unsigned value to encode
         * @return an array with the correctly encoded bytes
         */
        @JvmStatic
        fun encodeVarInt(value: Long): ByteArray {
            if (value < 0) throw IllegalArgumentException("VarInt value must be non-negative")

            var v = value
            val temp = ByteArray(10)
            for (index in temp.indices) {
                temp[index] = ((v and 0x7FL) or (if (index != 0) 0x80L else 0L)).toByte()
                if (v <= 0x7FL) {
                    // Reverse the bytes into the correct order.
                    for (i in index / 2 downTo 0) {
                        val tmp = temp[i]
                        temp[i] = temp[index - i]
                        temp[index - i] = tmp
                    }
                    return temp.copyOf(index + 1)
                }
                v = (v shr 7) - 1L
            }
            throw IllegalArgumentException("VarInt value is too large")
        }
    }
}
