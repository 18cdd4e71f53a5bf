package org.cymetix.cmf

/**
 * The type of a CMF field's value, held in the lower 3 bits of the field's first tag byte.
 * [value] is the number on the wire; see the list in [Cmf].
 */
enum class ValueType(val value: Int) {
    POSITIVE_NUMBER(Cmf.POSITIVE_NUMBER),
    NEGATIVE_NUMBER(Cmf.NEGATIVE_NUMBER),
    STRING(Cmf.STRING),
    BYTEARRAY(Cmf.BYTEARRAY),
    BOOL_TRUE(Cmf.BOOL_TRUE),
    BOOL_FALSE(Cmf.BOOL_FALSE),
    DOUBLE(Cmf.DOUBLE);

    companion object {
        /** The type for a wire value, or null for 7, which no type uses. */
        @JvmStatic
        fun of(value: Int): ValueType? = entries.firstOrNull { it.value == value }
    }
}
