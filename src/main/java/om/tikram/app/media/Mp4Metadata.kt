package om.tikram.app.media

/**
 * Rewrites the box tree so that the metadata boxes listed in [STRIP] and `©xyz` boxes, found at
 * the top level or inside the crawled containers, no longer carry their content.
 *
 * Only the **type** of a stripped box is overwritten with `free` and its content is zeroed.
 * The size stays the same and every offset in the file stays valid: a player steps over `free`
 * and continues with the next box. `mdat` is not read, only hopped over.
 *
 * Any input error leaves the file untouched.
 */
object Mp4Metadata {

    /** Container boxes that get crawled. `meta` is not one of them: it is blanked whole. */
    private val RECURSE = setOf(
        "moov", "trak", "mdia", "minf", "edts", "moof", "traf", "mvex",
    )

    /** Boxes that are never crawled, even if they were listed in [RECURSE]. */
    private val STOP = setOf("mdat", "free", "skip", "wide")

    /** The boxes that are blanked, by type. */
    private val STRIP = setOf("udta", "meta", "uuid", "loci")

    /** The rewritten copy, or the input untouched when it is not an MP4 or cannot be parsed. */
    fun strip(bytes: ByteArray): ByteArray {
        if (!isMp4(bytes)) return bytes
        val out = bytes.copyOf()
        // any input error: return the file untouched instead of a half-rewritten copy
        val ok = walk(out, 0, out.size)
        return if (ok) out else bytes
    }

    /**
     * Walks the boxes between [start] and [end], blanking the strippable ones and descending
     * into containers. False when a box size is invalid.
     */
    private fun walk(bytes: ByteArray, start: Int, end: Int): Boolean {
        var at = start
        while (at + 8 <= end) {
            val small = readUInt32(bytes, at)
            val headerSize: Int
            val boxEnd: Int
            when (small) {
                0 -> { headerSize = 8; boxEnd = end }
                1 -> {
                    if (at + 16 > end) return false
                    val big = readUInt64(bytes, at + 8)
                    if (big < 16 || big > end - at) return false
                    headerSize = 16; boxEnd = at + big.toInt()
                }
                else -> {
                    if (small < 8 || at + small > end) return false
                    headerSize = 8; boxEnd = at + small.toInt()
                }
            }
            val type = typeAt(bytes, at + 4)
            if (type in STRIP || type.isXyz()) {
                // we overwrite the type and zero the content: `free`, size same
                bytes[at + 4] = 'f'.code.toByte(); bytes[at + 5] = 'r'.code.toByte()
                bytes[at + 6] = 'e'.code.toByte(); bytes[at + 7] = 'e'.code.toByte()
                for (i in at + headerSize until boxEnd) bytes[i] = 0
            } else if (type !in STOP && type in RECURSE) {
                if (!walk(bytes, at + headerSize, boxEnd)) return false
            }
            if (boxEnd <= at) return false // box with zero size, no progress
            at = boxEnd
            // the box runs to the end of the enclosing range
            if (small == 0) break
        }
        return true
    }

    /** Whether the box type is `©xyz`. */
    private fun String.isXyz(): Boolean =
        length == 4 && this[0].code == 0xA9 && substring(1) == "xyz"

    fun isMp4(bytes: ByteArray): Boolean =
        bytes.size >= 8 && typeAt(bytes, 4) == "ftyp"

    private fun typeAt(bytes: ByteArray, at: Int): String =
        String(bytes, at, 4, Charsets.ISO_8859_1)

    private fun readUInt32(bytes: ByteArray, at: Int): Int =
        ((bytes[at].toInt() and 0xFF) shl 24) or ((bytes[at + 1].toInt() and 0xFF) shl 16) or
            ((bytes[at + 2].toInt() and 0xFF) shl 8) or (bytes[at + 3].toInt() and 0xFF)

    private fun readUInt64(bytes: ByteArray, at: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or (bytes[at + i].toLong() and 0xFF)
        return v
    }
}
