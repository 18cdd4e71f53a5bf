package om.tikram.app.media

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale

/**
 * The rules for taking a file, a photo or a video in.
 */
internal object AttachmentRules {
    const val IMAGE = "image"
    const val AUDIO = "audio"
    const val DOCUMENT = "document"
    const val VIDEO = "video"

    /** 25 MB. */
    const val MAX_BYTES = 25L shl 20

    /** Sixty seconds. */
    const val MAX_VIDEO_SECONDS = 60

    /** Headroom against the capture clock so a clip at the limit passes. */
    const val VIDEO_SLACK_MS = 1_500L

    const val MAX_PICKS = 6

    const val JPEG = "image/jpeg"
    const val MP4 = "video/mp4"
    const val QUICKTIME = "video/quicktime"

    /** 24 MB. */
    const val CAMERA_VIDEO_BYTES: Long = 24L shl 20

    /**
     * Only the part before '/' counts, so "Video/MP4 " gives VIDEO. Null or unknown types give
     * DOCUMENT.
     */
    fun kindOf(mime: String?): String = when (mime?.substringBefore('/')?.trim()?.lowercase()) {
        "image" -> IMAGE
        "audio" -> AUDIO
        "video" -> VIDEO
        else -> DOCUMENT
    }

    /** Whether [mime] is one of the accepted video types. */
    fun supportedVideoMime(mime: String?): Boolean =
        mime?.trim()?.lowercase() in setOf(MP4, QUICKTIME)

    /** Whether a candidate of [bytes] (and [durationMs] for video) is accepted. */
    fun check(kind: String, bytes: Long, durationMs: Long? = null): AttachmentProblem? = when {
        // Zero or negative sizes count as empty, and this is checked before size or length.
        bytes <= 0L -> AttachmentProblem.Empty
        bytes > MAX_BYTES -> AttachmentProblem.TooBig
        // The limit is 60 000 + 1 500 = 61 500 ms. An unknown duration passes.
        kind == VIDEO && durationMs != null && durationMs > (MAX_VIDEO_SECONDS * 1000L) + VIDEO_SLACK_MS ->
            AttachmentProblem.TooLong

        else -> null
    }

    /**
     * Returns -1 past the end, so a short head never matches and never throws.
     */
    private fun byteAt(head: ByteArray, i: Int): Int = if (i < head.size) head[i].toInt() and 0xFF else -1

    /**
     * ISO-8859-1 maps each byte to one char, so binary headers compare exactly.
     */
    private fun asciiAt(head: ByteArray, from: Int, n: Int): String? = if (from + n <= head.size) {
        String(head, from, n, Charsets.ISO_8859_1)
    } else {
        null
    }

    /** Magic bytes for the known types; null = unknown. */
    fun sniff(head: ByteArray): String? {
        return when {
            byteAt(head, 0) == 0xFF && byteAt(head, 1) == 0xD8 && byteAt(head, 2) == 0xFF -> "image/jpeg"
            byteAt(head, 0) == 0x89 && asciiAt(head, 1, 3) == "PNG" -> "image/png"
            asciiAt(head, 0, 4) == "GIF8" -> "image/gif"
            asciiAt(head, 0, 4) == "RIFF" && asciiAt(head, 8, 4) == "WEBP" -> "image/webp"
            byteAt(head, 0) == 0x1A && byteAt(head, 1) == 0x45 &&
                byteAt(head, 2) == 0xDF && byteAt(head, 3) == 0xA3 -> "video/webm"
            // The brand at bytes 8 to 11 picks the type. trimEnd drops the space padding of short
            // brands like "qt".
            asciiAt(head, 4, 4) == "ftyp" -> when (val brand = asciiAt(head, 8, 4)?.trimEnd()) {
                null -> null
                "qt" -> QUICKTIME
                "heic", "heix", "mif1", "msf1", "heim", "heis", "hevc", "hevx" -> "image/heic"
                "avif", "avis" -> "image/avif"
                else -> if (brand.startsWith("3g")) "video/3gpp" else MP4
            }

            else -> null
        }
    }

    /** Reads all of [input], or null once it runs past [max] bytes. */
    fun readAtMost(input: InputStream, max: Long): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buf)
            if (read < 0) break
            total += read
            // Exactly max bytes is accepted. Reading stops within one buffer past max.
            if (total > max) return null
            out.write(buf, 0, read)
        }
        return out.toByteArray()
    }

    /** Not SI: binary megabytes with one decimal. */
    fun megabytes(bytes: Long): String = String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0))
}
