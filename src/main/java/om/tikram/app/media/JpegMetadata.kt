package om.tikram.app.media

import java.io.ByteArrayOutputStream

/**
 * Rewrites a JPEG without its metadata: EXIF, XMP, comments, IPTC (inside the Photoshop APP13
 * segment) and any other vendor segment. Of the `APP0`, `APP2` and `APP14` slots only the
 * segments with the expected header are kept.
 *
 * The orientation angle is kept: when the input declares one other than the default, a new
 * `APP1` segment carrying it is written right after `SOI`.
 *
 * Not an image decoder: the entropy-coded scan after `SOS` is copied byte for byte including
 * the `RST` restart markers.
 */
object JpegMetadata {

    private const val MARKER = 0xFF
    private const val SOI = 0xD8
    private const val EOI = 0xD9
    private const val SOS = 0xDA
    private const val TEM = 0x01
    private const val RST0 = 0xD0
    private const val RST7 = 0xD7
    private const val APP0 = 0xE0
    private const val APP1 = 0xE1
    private const val APP2 = 0xE2
    private const val APP14 = 0xEE
    private const val APP15 = 0xEF
    private const val COM = 0xFE

    /** Tag of the orientation entry in the EXIF IFD. */
    private const val ORIENTATION_TAG = 0x0112

    /** TIFF entry type `SHORT`. */
    private const val TYPE_SHORT = 3

    private val EXIF_HEAD = "".toByteArray(Charsets.ISO_8859_1)

    // Headers of the `APP0`/`APP2`/`APP14` segments that are kept. Everything else in those
    // slots is dropped.
    private val JFIF_HEAD = "".toByteArray(Charsets.ISO_8859_1)
    private val ICC_HEAD = "".toByteArray(Charsets.ISO_8859_1)
    private val ADOBE_HEAD = "Adobe".toByteArray(Charsets.ISO_8859_1)

    /** Whether the bytes start with `SOI` followed by a marker byte. */
    fun isJpeg(bytes: ByteArray): Boolean =
        bytes.size >= 3 && bytes[0].u() == MARKER && bytes[1].u() == SOI && bytes[2].u() == MARKER

    /** The orientation angle, 1 when the input declares none. */
    fun orientation(jpeg: ByteArray): Int {
        if (!isJpeg(jpeg)) return 1
        var at = 2
        while (at + 1 < jpeg.size) {
            if (jpeg[at].u() != MARKER) return 1
            while (at < jpeg.size && jpeg[at].u() == MARKER) at++
            if (at >= jpeg.size) return 1
            val marker = jpeg[at++].u()
            when {
                marker == EOI || marker == SOS -> return 1
                marker == TEM || marker in RST0..RST7 || marker == SOI -> Unit
                else -> {
                    if (at + 1 >= jpeg.size) return 1
                    val length = (jpeg[at].u() shl 8) or jpeg[at + 1].u()
                    if (length < 2 || at + length > jpeg.size) return 1
                    if (marker == APP1 && jpeg.startsWith(at + 2, EXIF_HEAD)) {
                        return exifOrientation(jpeg, at + 2 + EXIF_HEAD.size, at + length)
                    }
                    at += length
                }
            }
        }
        return 1
    }

    /**
     * Passes the JPEG through, minus the listed metadata, with the orientation angle preserved.
     *
     * @throws IllegalArgumentException when the input is not a JPEG or is cut off in the middle
     * of a segment.
     */
    fun strip(jpeg: ByteArray): ByteArray {
        require(isJpeg(jpeg)) { "not a JPEG" }
        val orientation = orientation(jpeg)
        val out = ByteArrayOutputStream(jpeg.size)
        out.write(MARKER)
        out.write(SOI)
        if (orientation != 1) out.write(orientationSegment(orientation))
        var at = 2
        while (at < jpeg.size) {
            require(jpeg[at].u() == MARKER) { "marker expected at $at" }
            while (at < jpeg.size && jpeg[at].u() == MARKER) at++
            if (at >= jpeg.size) break
            val marker = jpeg[at++].u()
            when {
                marker == EOI -> {
                    out.write(MARKER); out.write(EOI); return out.toByteArray()
                }
                marker == TEM || marker in RST0..RST7 || marker == SOI -> Unit
                else -> {
                    require(at + 1 < jpeg.size) { "segment length missing at $at" }
                    val length = (jpeg[at].u() shl 8) or jpeg[at + 1].u()
                    require(length >= 2 && at + length <= jpeg.size) { "segment runs past the end at $at" }
                    if (marker.keeps(jpeg, at + 2, at + length)) {
                        out.write(MARKER)
                        out.write(marker)
                        out.write(jpeg, at, length)
                    }
                    at += length
                    if (marker == SOS) at = copyScan(jpeg, at, out)
                }
            }
        }
        out.write(MARKER); out.write(EOI)
        return out.toByteArray()
    }

    /** The marker sequence of a JPEG, up to and including `EOI`. */
    internal fun markers(jpeg: ByteArray): List<Int> {
        val found = mutableListOf<Int>()
        if (!isJpeg(jpeg)) return found
        found += SOI
        var at = 2
        while (at < jpeg.size) {
            if (jpeg[at].u() != MARKER) break
            while (at < jpeg.size && jpeg[at].u() == MARKER) at++
            if (at >= jpeg.size) break
            val marker = jpeg[at++].u()
            found += marker
            when {
                marker == EOI -> return found
                marker == TEM || marker in RST0..RST7 || marker == SOI -> Unit
                else -> {
                    if (at + 1 >= jpeg.size) break
                    val length = (jpeg[at].u() shl 8) or jpeg[at + 1].u()
                    at += length
                    if (marker == SOS) at = copyScan(jpeg, at, null)
                }
            }
        }
        return found
    }

    private fun Int.keeps(jpeg: ByteArray, from: Int, to: Int): Boolean = when {
        this == COM -> false // free text of unknown origin, drop it everywhere
        this == APP1 -> false // `EXIF`, `XMP`, anything else; the orientation is written anew
        this == APP0 -> jpeg.startsWith(from, JFIF_HEAD)
        this == APP2 -> jpeg.startsWith(from, ICC_HEAD)
        this == APP14 -> jpeg.startsWith(from, ADOBE_HEAD)
        this in APP0..APP15 -> false
        else -> to >= from
    }

    /**
     * Copies the entropy-coded segment after `SOS`: byte-stuffed `0x00` and `RST` markers pass
     * through, any other marker ends the scan.
     */
    private fun copyScan(jpeg: ByteArray, from: Int, out: ByteArrayOutputStream?): Int {
        var at = from
        val start = from
        while (at < jpeg.size) {
            if (jpeg[at].u() != MARKER) { at++; continue }
            if (at + 1 >= jpeg.size) break
            val next = jpeg[at + 1].u()
            when {
                next == 0x00 || next in RST0..RST7 -> at += 2
                next == MARKER -> { // fill byte, the new marker starts one byte later
                    out?.write(jpeg, start, at - start)
                    return at + 1
                }
                else -> break
            }
        }
        out?.write(jpeg, start, at - start)
        return at
    }

    private fun exifOrientation(jpeg: ByteArray, tiff: Int, end: Int): Int {
        if (tiff + 8 > end) return 1
        val little = when {
            jpeg[tiff].u() == 0x49 && jpeg[tiff + 1].u() == 0x49 -> true
            jpeg[tiff].u() == 0x4D && jpeg[tiff + 1].u() == 0x4D -> false
            else -> return 1
        }
        fun u16(at: Int) = if (little) jpeg[at].u() or (jpeg[at + 1].u() shl 8)
        else (jpeg[at].u() shl 8) or jpeg[at + 1].u()
        fun u32(at: Int): Long =
            if (little) jpeg[at].u().toLong() or (jpeg[at + 1].u().toLong() shl 8) or
                (jpeg[at + 2].u().toLong() shl 16) or (jpeg[at + 3].u().toLong() shl 24)
            else (jpeg[at].u().toLong() shl 24) or (jpeg[at + 1].u().toLong() shl 16) or
                (jpeg[at + 2].u().toLong() shl 8) or jpeg[at + 3].u().toLong()
        if (u16(tiff + 2) != 42) return 1
        val ifd = u32(tiff + 4)
        if (ifd < 8 || tiff + ifd + 2 > end) return 1
        val count = u16(tiff + ifd.toInt())
        var entry = tiff + ifd.toInt() + 2
        repeat(count) {
            if (entry + 12 > end) return 1
            val tag = u16(entry); val type = u16(entry + 2); val items = u32(entry + 4)
            if (tag == ORIENTATION_TAG && type == TYPE_SHORT && items == 1L) {
                val value = u16(entry + 8)
                return if (value in 1..8) value else 1
            }
            entry += 12
        }
        return 1
    }

    /** The `APP1` segment written right after `SOI` when the input has a non-default orientation. */
    internal fun orientationSegment(orientation: Int): ByteArray {
        require(orientation in 1..8)
        val body = ByteArrayOutputStream(36)
        body.write(MARKER)
        body.write(APP1)
        body.write(0)
        body.write(34)
        body.write(EXIF_HEAD)
        body.write(byteArrayOf())
        body.write(byteArrayOf())
        body.write(byteArrayOf())
        body.write(byteArrayOf())
        return body.toByteArray()
    }

    private fun ByteArray.startsWith(at: Int, head: ByteArray): Boolean {
        if (at < 0 || at + head.size > size) return false
        for (i in head.indices) if (this[at + i] != head[i]) return false
        return true
    }

    private fun Byte.u() = toInt() and 0xFF
}
