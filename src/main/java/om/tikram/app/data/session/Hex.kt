/*
 * Converts byte arrays to and from hex text, two lowercase characters per byte, high nibble first.
 */
package om.tikram.app.data.session

/** Lowercase hex codec. */
object Hex {
    private const val DIGITS = "0123456789abcdef"

    fun encode(bytes: ByteArray): String =
        buildString(bytes.size * 2) {
            for (b in bytes) {
                // Masking maps a negative byte such as -1 to 255, so both digit indexes stay
                // within 0 to 15.
                val v = b.toInt() and 0xFF
                append(DIGITS[v ushr 4]).append(DIGITS[v and 0x0F])
            }
        }

    fun decode(text: String): ByteArray {
        require(text.length % 2 == 0) { "odd hex length" }
        return ByteArray(text.length / 2) { i ->
            text.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
    }
}
