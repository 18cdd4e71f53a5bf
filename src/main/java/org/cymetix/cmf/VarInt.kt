package org.cymetix.cmf

import java.io.StreamCorruptedException
import kotlin.experimental.or

/**
 * A helper that allows you to read or write a VarInt.
 *
 * To use this, instantiate this class with your data and the position to read or write at then use unserialize
 * and or serialize to get your long value out of or into that.
 * Note that both unserialize and serialize will update the position of this object to the first free position after the value.
 */
class VarInt @JvmOverloads constructor(private val data: ByteArray, positionInStream: Int, private val endPosition: Int = data.size) {
    var position: Int = positionInStream
        private set

    init {
        require(positionInStream in 0..endPosition && endPosition <= data.size) { "Invalid VarInt window" }
    }

    /**
     * Returns the Long value and updates the position to the index after that value.
     */
    fun unserialize(): Long {
        var n: Long = 0
        val pos = position
        var p = pos
        while (p - pos < 10 && p < endPosition) {
            val chData = data[p].toInt() and 0xFF
            p++
            if (n > 72057594037927935L) {
                throw StreamCorruptedException("VarInt value overflows signed long")
            }
            n = (n shl 7) or (chData.toLong() and 0x7F)
            if (chData and 0x80 != 0) {
                if (n == 0x7FFFFFFFFFFFFFFFL) {
                    throw StreamCorruptedException("VarInt value overflows signed long")
                }
                // Each continuation byte adds one, so every value has a single encoding: 0x80 0x00
                // gives (0 + 1) shl 7 = 128.
                n++
            } else {
                position = p
                return n
            }
        }
        // The window ended or 10 bytes passed without a final byte; position is left unchanged.
        throw StreamCorruptedException("Reading VarInt past stream-size")
    }

    /**
     * Serialize a long value in the VarInt format
     * @return the number of bytes used to store the value.
     */
    fun serialize(value: Long): Int {
        var n = value
        require(n >= 0) { "VarInt value must be non-negative" }
        var p = 0
        while (p < 10) {
            // bytes are produced least significant first and reversed once complete
            data[position + p] = ((n and 0x7F).toByte() or (if (p != 0) 0x80 else 0).toByte())
            if (n <= 0x7F) {
                // Reverses bytes 0..p in place so the most significant group comes first and the
                // byte without 0x80 ends the value.
                var a = p / 2
                while (a >= 0) {
                    val swap = data[position + a]
                    data[position + a] = data[position + p - a]
                    data[position + p - a] = swap
                    --a
                }
                position += ++p
                return p
            }
            // Undoes the +1 that unserialize adds per continuation byte; 128 becomes 0, giving
            // 0x80 0x00 in two bytes.
            n = (n shr 7) - 1
            p++
        }
        throw IllegalArgumentException("VarInt value is too large")
    }
}
