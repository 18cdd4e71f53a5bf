package om.tikram.app.media

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turns a captured file or a picked URI into a cleaned attachment, or a
 * refusal. Every producer here RETURNS primitives; nobody inside reports.
 */
object Attachments {

    /** A finished shot arrives as a file; we read, clean and delete it. */
    suspend fun fromCapture(
        context: Context,
        file: File,
        kind: String,
    ): AttachmentResult = withContext(Dispatchers.IO) {
        // The finally block also runs on each early return below, so the capture file is deleted
        // on refusal, read failure and success alike.
        try {
            // Never read what we are about to refuse.
            AttachmentRules.check(kind, file.length())?.let {
                return@withContext AttachmentResult.Refused(it)
            }
            val bytes = try { file.readBytes() }
                catch (_: Exception) {
                    return@withContext AttachmentResult.Refused(AttachmentProblem.Unreadable)
                }
            finish(
                context = context,
                bytes = bytes,
                declaredMime = if (kind == "video") "video/mp4" else "image/jpeg",
                open = { it.setDataSource(file.absolutePath) },
            )
        } finally {
            // The capture file is deleted whether it was accepted or refused.
            file.delete()
        }
    }

    /** A picked file: copy it into memory under the cap, then clean. */
    suspend fun fromUri(context: Context, uri: Uri): AttachmentResult =
        withContext(Dispatchers.IO) {
            val resolver = context.contentResolver
            val declared = try { resolver.getType(uri) } catch (_: Exception) { null }

            // Ask before we read: refuse the declared size up front.
            val declaredSize = try {
                // A null descriptor or any failure gives UNKNOWN_LENGTH (-1), which passes the cap
                // test; unknown sizes are then bounded by the capped read.
                resolver.openAssetFileDescriptor(uri, "r")?.use { it.length }
                    ?: AssetFileDescriptor.UNKNOWN_LENGTH
            } catch (_: Exception) { AssetFileDescriptor.UNKNOWN_LENGTH }
            // 25 MiB
            if (declaredSize > 26_214_400L) {
                return@withContext AttachmentResult.Refused(AttachmentProblem.TooBig)
            }

            val stream = try { resolver.openInputStream(uri) }
                catch (_: Exception) { null }
                ?: return@withContext AttachmentResult.Refused(AttachmentProblem.Unreadable)
            val bytes = try {
                // The stream is closed either way. A read exception becomes Unreadable, while a
                // null result from readAtMost becomes TooBig.
                stream.use { AttachmentRules.readAtMost(it, 26_214_400L) }
            } catch (_: Exception) {
                return@withContext AttachmentResult.Refused(AttachmentProblem.Unreadable)
            } ?: return@withContext AttachmentResult.Refused(AttachmentProblem.TooBig)

            finish(
                context = context,
                bytes = bytes,
                declaredMime = declared,
                open = { retriever -> retriever.setDataSource(context, uri) },
            )
        }

    /**
     * The one place cleaning happens, for every channel. Anything that cannot
     * be cleaned becomes a refusal here, never a crash further down.
     */
    private fun finish(
        context: Context,
        bytes: ByteArray,
        declaredMime: String?,
        open: (MediaMetadataRetriever) -> Unit,
    ): AttachmentResult {
        // The bytes decide the kind. The declared MIME is context and a
        // fallback, never a second opinion that can overrule the file.
        val mime = AttachmentRules.sniff(bytes) ?: declaredMime
        val kind = AttachmentRules.kindOf(mime)
        return when (kind) {
            "image" -> {
                AttachmentRules.check(kind, bytes.size.toLong())?.let {
                    return AttachmentResult.Refused(it)
                }
                val cleaned = PhotoSanitizer.clean(bytes, mime)
                    ?: return AttachmentResult.Refused(AttachmentProblem.Unreadable)
                AttachmentResult.Ready(
                    Attachment(
                        bytes = cleaned.bytes,
                        mime = cleaned.mime,
                        kind = cleaned.kind,
                        localUri = shownCopy(context, cleaned.bytes),
                    ),
                )
            }

            "video" -> {
                if (!AttachmentRules.supportedVideoMime(mime)) {
                    return AttachmentResult.Refused(AttachmentProblem.Unreadable)
                }
                // Duration comes from the original source through open, before stripping. If the
                // source cannot be opened or reports no duration, this is null and is passed to
                // check as such.
                val duration = durationMs(open)
                val cleaned = Mp4Metadata.strip(bytes)
                // The size limit applies to the stripped bytes, not the received ones.
                AttachmentRules.check(kind, cleaned.size.toLong(), duration)?.let {
                    return AttachmentResult.Refused(it)
                }
                AttachmentResult.Ready(
                    Attachment(
                        bytes = cleaned,
                        mime = mime ?: "video/mp4",
                        kind = kind,
                        durationMs = duration,
                    ),
                )
            }

            else -> AttachmentResult.Refused(AttachmentProblem.Unreadable)
        }
    }

    /**
     * What the user sees of our own photo — written AFTER cleaning, so the
     * cached copy holds the cleaned bytes. Null if it could not be written.
     */
    private fun shownCopy(context: Context, bytes: ByteArray): String? = try {
        val dir = File(context.cacheDir, "capture").apply { mkdirs() }
        // A random name per copy, so two shown copies never overwrite each other.
        val file = File(dir, "shown-${UUID.randomUUID()}.jpg")
        file.writeBytes(bytes)
        file.absolutePath
    } catch (_: Exception) {
        null
    }

    private fun durationMs(open: (MediaMetadataRetriever) -> Unit): Long? {
        val retriever = MediaMetadataRetriever()
        return try {
            open(retriever)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
        } catch (_: Exception) {
            null
        } finally {
            // A failing release is swallowed so it cannot replace the duration already returned.
            try { retriever.release() } catch (_: Exception) {}
        }
    }
}
