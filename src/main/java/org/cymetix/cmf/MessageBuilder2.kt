package org.cymetix.cmf

import java.nio.charset.StandardCharsets

/**
 * This is the other MessageBuilder.
 * This one works directly on a byte-array.
 */
class MessageBuilder2(data: ByteArray?, position: Int) {
    /**
     * The caller's array, written in place and never grown; running out of room throws
     * IllegalStateException.
     */
    private val buffer : ByteArray
    private var position: Int

    init {
        if (data == null)
            throw IllegalArgumentException("buffer may not be null")
        // A position equal to data.size is accepted, but any add then throws, since each field
        // needs at least its tag byte.
        if (position < 0 || position > data.size)
            throw IllegalArgumentException("position outside buffer")
        buffer = data
        this.position = position
    }

    /**
     * Add a number into the serialized data.
     * Relatively smaller values take less space in the CMF format.
     * @param tag an identifier that lets you identify the field (not globally unique!)
     * @param value any number
     */
    fun add(tag: Int, value: Long) {
        val vt = when {
            value >= 0L -> ValueType.POSITIVE_NUMBER
            value == Long.MIN_VALUE -> throw IllegalArgumentException(
                "Cannot encode Long.MIN_VALUE as a signed CMF number"
            )
            else -> ValueType.NEGATIVE_NUMBER
        }
        write(tag, vt)
        // Same magnitude rule as MessageBuilder: -5 is stored as NEGATIVE_NUMBER with VarInt 5.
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

        write(tag, ValueType.STRING)
        val data: ByteArray = value.toByteArray(StandardCharsets.UTF_8)
        writeVarInt(data.size.toLong())
        ensureWritable(data.size)
        System.arraycopy(data, 0, buffer, position, data.size)
        position += data.size
    }

    /**
     * Add a ByteArray into the serialized data.
     * @param tag an identifier that lets you identify the field (not globally unique!)
     * @param value Any data as a byte-array. the length of the data is recorded before it.
     */
    fun add(tag: Int, value: ByteArray?) {
        if (value == null) return

        write(tag, ValueType.BYTEARRAY)
        writeVarInt(value.size.toLong())
        ensureWritable(value.size)
        System.arraycopy(value, 0, buffer, position, value.size)
        position += value.size
    }

    /**
     * Add a Boolean into the serialized data.
     * @param tag an identifier that lets you identify the field (not globally unique!)
     * @param value either true or false.
     */
    fun add(tag: Int, value: Boolean) {
        write(tag, if (value) ValueType.BOOL_TRUE else ValueType.BOOL_FALSE)
    }

    /**
     * @return the position/size of the message builder.
     */
    fun getPosition(): Int {
        return position
    }

    private fun write(tag: Int, type: ValueType) {
        if (tag < 0) throw IllegalArgumentException("CMF tag may not be negative")

        if (tag >= 31) {
            // The header byte and the tag VarInt are checked together, so neither is written
            // unless both fit.
            val encodedTag = MessageBuilder.encodeVarInt(tag.toLong())
            ensureWritable(encodedTag.size + 1)
            buffer[position++] = (type.value or 248).toByte()
            System.arraycopy(encodedTag, 0, buffer, position, encodedTag.size)
            position += encodedTag.size
            return
        }

        ensureWritable(1)
        assert(tag < 32)
        // tag is below 31, so tag shl 3 is at most 240 and adding a type from Cmf stays within 8
        // bits; the byte casts keep the same bit pattern.
        var b = tag.toByte()
        b = (b.toInt() shl 3).toByte()
        b = (b + type.value).toByte()
        buffer[position++] = b
    }

    /**
     * Reset the builder.
     */
    fun clear() {
        // Goes back to index 0 of the array, not to the position given at construction.
        position = 0
    }

    private fun ensureWritable(bytes: Int) {
        // Written as position > size - bytes so the check cannot overflow the way position + bytes
        // could.
        if (bytes < 0 || position < 0 || position > buffer.size - bytes)
            throw IllegalStateException("CMF builder buffer too small")
    }

    private fun writeVarInt(value: Long) {
        // Encoding to a temporary array first lets the exact length be checked before copying, so
        // no 10-byte reserve is needed near the end of the buffer.
        val encoded = MessageBuilder.encodeVarInt(value)
        ensureWritable(encoded.size)
        System.arraycopy(encoded, 0, buffer, position, encoded.size)
        position += encoded.size
    }
}
