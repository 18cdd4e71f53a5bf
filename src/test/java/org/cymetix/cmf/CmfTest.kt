/*
 * Checks that a message built with MessageBuilder parses back through Cmf.parseMessage to the same
 * tags, value types and values, in the order they were added. It also checks that a message cut
 * short inside a string is refused with IllegalArgumentException.
 */
package org.cymetix.cmf

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CmfTest {
    @Test
    fun everyValueTypeAndALongTagRoundTrip() {
        val builder = MessageBuilder()
        builder.add(1, 300L)
        builder.add(2, -5L)
        builder.add(3, "é-tikram")
        builder.add(4, byteArrayOf(0, 1, 127, -128))
        builder.add(5, true)
        builder.add(6, false)
        builder.add(7, 1.5)
        // Tag 40 exercises the long tag form, and Long.MAX_VALUE exercises the largest positive
        // number.
        builder.add(40, Long.MAX_VALUE)

        val fields = Cmf.parseMessage(builder.getBytes())

        assertEquals(
            listOf(1, 2, 3, 4, 5, 6, 7, 40),
            fields.map { it.tag },
        )
        assertEquals(
            listOf(Cmf.POSITIVE_NUMBER, Cmf.NEGATIVE_NUMBER, Cmf.STRING, Cmf.BYTEARRAY, Cmf.BOOL_TRUE, Cmf.BOOL_FALSE, Cmf.DOUBLE, Cmf.POSITIVE_NUMBER),
            fields.map { it.valueType },
        )
        assertEquals(300L, fields[0].value)
        assertEquals(-5L, fields[1].value)
        assertEquals("é-tikram", fields[2].value)
        assertArrayEquals(byteArrayOf(0, 1, 127, -128), fields[3].value as ByteArray)
        assertEquals(true, fields[4].value)
        assertEquals(false, fields[5].value)
        assertEquals(1.5, fields[6].value)
        assertEquals(Long.MAX_VALUE, fields[7].value)
        // Tag 40 takes the marker byte and a VarInt, as Cmf.encodeTag writes it.
        assertArrayEquals(Cmf.encodeTag(40, Cmf.POSITIVE_NUMBER), byteArrayOf(0xF8.toByte(), 0x28))
    }

    @Test
    fun aStringLongerThanTheMessageIsRefused() {
        val builder = MessageBuilder()
        builder.add(3, "abcdef")
        // Keeping 5 bytes cuts into the string, whose six bytes alone are more than that, so
        // parsing must throw rather than read past the end.
        val truncated = builder.getBytes().copyOf(5)

        assertThrows(IllegalArgumentException::class.java) { Cmf.parseMessage(truncated) }
    }
}
