package om.tikram.app.feature.ask

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import om.tikram.app.R
import om.tikram.app.design.CeilingIllustration
import om.tikram.app.design.IconName
import om.tikram.app.design.LocalTikramColors
import om.tikram.app.design.PhotoBubble
import om.tikram.app.design.TikramIcon
import om.tikram.app.design.TikramText
import om.tikram.app.design.TikramType
import om.tikram.app.design.ink2
import om.tikram.app.media.AttachmentRules

/**
 * The media inside a Describe bubble: a sample illustration, a video, a still
 * photo, or a framed status while the media kind is looked up or unavailable.
 */
@Composable
fun DescribePhotoBubble(
    photo: PhotoNote,
    loadPhoto: (suspend (PhotoNote) -> ByteArray?)?,
    loadVideo: (suspend (PhotoNote) -> ByteArray?)? = null,
    resolveMediaKind: (suspend (String) -> String?)? = null,
) {
    val t = LocalTikramColors.current
    // A real photo has a local URI, a remote URL or a media id.
    val hasRealPhoto = photo.localUri.isNullOrBlank().not() ||
        photo.remoteUrl.isNullOrBlank().not() ||
        photo.mediaId.isNullOrBlank().not()
    // Seeded from the note's flags, so a known kind shows on the first frame without waiting for
    // the effect.
    var resolvedKind by remember(photo.mediaId, photo.video, photo.mediaTypeResolved) {
        mutableStateOf<String?>(
            if (photo.video) "video" else if (photo.mediaTypeResolved) "image" else null,
        )
    }
    // True while the media kind still has to be looked up.
    var resolvingKind by remember(photo.mediaId, photo.video, photo.mediaTypeResolved) {
        mutableStateOf(
            !photo.video && !photo.mediaTypeResolved,
        )
    }
    // Keyed only on mediaId. Bumping it from the retry frame restarts the lookup effect below.
    val kindRetry = remember(photo.mediaId) { mutableIntStateOf(0) }
    LaunchedEffect(photo.mediaId, photo.video, photo.mediaTypeResolved, kindRetry.intValue) {
        if (photo.video) {
            resolvedKind = "video"
            resolvingKind = false
            return@LaunchedEffect
        }
        if (photo.mediaTypeResolved) {
            resolvedKind = "image"
            resolvingKind = false
            return@LaunchedEffect
        }
        val id = photo.mediaId
        // Set again here so a retry shows the disabled status instead of the unavailable frame.
        resolvingKind = true
        // Anything but a resolved "image" or "video" (no id, no resolver, a
        // failure or another answer) settles to "unknown", which offers a retry.
        var kind: String? = null
        if (id != null && resolveMediaKind != null) {
            try {
                val resolved = resolveMediaKind(id)
                if (resolved == "image" || resolved == "video") kind = resolved
            } catch (cancellation: kotlinx.coroutines.CancellationException) {
                // Rethrown so a key change cancels the lookup instead of settling it to "unknown".
                throw cancellation
            } catch (_: Exception) {
            }
        }
        // Anything but a confirmed "image" or "video" settles to "unknown", which offers a retry.
        resolvedKind = kind ?: "unknown"
        resolvingKind = false
    }
    PhotoBubble(photo.caption, photo.time) {
        // A sample with real media shows that media, not the illustration.
        if (photo.sample && !hasRealPhoto) {
            CeilingIllustration(height = 130.dp, caption = photo.caption)
        } else if (resolvedKind == "video") {
            // A kind found by lookup is written into the copy, so the video bubble sees it as a
            // resolved video.
            ChatVideoBubble(photo.copy(video = true, mediaTypeResolved = true), loadVideo)
        } else if (resolvedKind == "image") {
            ChatPhotoStill(photo, loadPhoto)
        } else if (resolvingKind) {
            // Disabled so taps are ignored while the lookup is in flight.
            VideoStatus(stringResource(R.string.flow_attach_add), enabled = false) {}
        } else {
            MediaKindUnavailable(photo.caption) { kindRetry.intValue += 1 }
        }
    }
}

/**
 * Plays a Describe video from a private cache file, written once the user
 * asks to play it.
 */
@Composable
private fun ChatVideoBubble(note: PhotoNote, loadVideo: (suspend (PhotoNote) -> ByteArray?)?) {
    val context = LocalContext.current
    val t = LocalTikramColors.current
    val offlineRender = LocalInspectionMode.current
    var videoFile by remember(note.mediaId, note.localUri) { mutableStateOf<File?>(null) }
    // Cache files created by this bubble for the current note.
    val ownedFiles = remember(note.mediaId, note.localUri) { VideoTempFiles() }
    var player by remember(note.mediaId, note.localUri) { mutableStateOf<VideoView?>(null) }
    var loading by remember(note.mediaId, note.localUri) { mutableStateOf(false) }
    var failed by remember(note.mediaId, note.localUri) { mutableStateOf(false) }
    val retry = remember(note.mediaId, note.localUri) { mutableIntStateOf(0) }

    LaunchedEffect(loading, retry.intValue, note.mediaId, note.localUri) {
        // Setting loading back to false also re-runs this effect, and this guard makes that run a
        // no-op.
        if (!loading || videoFile != null) return@LaunchedEffect
        failed = false
        val bytes = try {
            loadVideo?.invoke(note)
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            null
        }
        // The same 26_214_400-byte cap that loadChatVideo and readLocalPhoto apply.
        if (
            bytes == null ||
            bytes.isEmpty() ||
            bytes.size > 26_214_400L
        ) {
            failed = true
            loading = false
            return@LaunchedEffect
        }
        val file = try {
            File.createTempFile("tikram-video-", ".mp4", context.cacheDir)
        } catch (_: Exception) {
            failed = true
            loading = false
            return@LaunchedEffect
        }
        // Register before writing so either cancellation or leaf disposal
        // deletes the file even if cooperative cancellation lands mid-write.
        if (!ownedFiles.register(file)) return@LaunchedEffect
        try {
            // File I/O belongs on IO, not the Main frame clock needed by VideoView.
            withContext(Dispatchers.IO) { file.writeBytes(bytes) }
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            // Drop the partial file before propagating the cancellation.
            file.delete()
            throw cancellation
        } catch (_: Exception) {
            file.delete()
            failed = true
            loading = false
            return@LaunchedEffect
        }
        // Published only after the write completes, so the VideoView never opens a partly written
        // file.
        videoFile = file
        loading = false
    }

    // On dispose, release the player and this bubble's cache files.
    DisposableEffect(ownedFiles) {
        // The lambda reads the current player at disposal time. Keying on ownedFiles also releases
        // the old player and files when the note changes.
        onDispose { releaseVideo(ownedFiles, player) }
    }

    val file = videoFile
    // No VideoView in inspection mode; the play status is shown instead.
    if (file != null && !offlineRender) {
        AndroidView(
            factory = { viewContext ->
                VideoView(viewContext).apply {
                    // Kept so the listeners can tell whether this view is still the bubble's
                    // current player.
                    player = this
                    // The tag records which file this view plays, so update can tell when a retry
                    // produced a new file.
                    tag = file.absolutePath
                    val controls = MediaController(viewContext)
                    controls.setAnchorView(this)
                    setMediaController(controls)
                    setOnPreparedListener { mediaPlayer ->
                        // Start only while this view and file are still the bubble's
                        // current ones; a late prepare must not start playback.
                        if (ownedFiles.owns(file) && player === this && videoFile == file) {
                            mediaPlayer.start()
                        }
                    }
                    setOnErrorListener { _, _, _ ->
                        // Stop and delete the file, then mark this file as failed
                        // if it is still the current one.
                        stopPlayback()
                        file.delete()
                        if (ownedFiles.owns(file) && player === this && videoFile == file) {
                            // Clearing videoFile lets a retry pass the effect's guard and fetch
                            // the bytes again.
                            failed = true
                            videoFile = null
                        }
                        // Returning true marks the error handled, so the platform shows no dialog.
                        true
                    }
                    setVideoURI(Uri.fromFile(file))
                }
            },
            update = { videoView ->
                val absolutePath = file.absolutePath
                if (videoView.tag != absolutePath) {
                    videoView.tag = absolutePath
                    player = videoView
                    videoView.setVideoURI(Uri.fromFile(file))
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .testTag("chat-video-player")
                .semantics { contentDescription = note.caption },
        )
    } else if (loading) {
        VideoStatus(stringResource(R.string.flow_video_attached), enabled = false) {}
    } else if (failed) {
        MediaKindUnavailable(stringResource(R.string.flow_video_attached)) {
            failed = false
            // Flipping loading re-keys the effect. The retry bump also restarts it if loading was
            // already true.
            loading = true
            retry.intValue += 1
        }
    } else {
        // Disabled in inspection mode or when no loader is wired, since playback could not start.
        VideoStatus(
            stringResource(R.string.flow_video_attached),
            enabled = !offlineRender && loadVideo != null,
        ) { loading = true }
    }
}

@Composable private fun VideoStatus(label: String, enabled: Boolean, onPlay: () -> Unit) {
    val t = LocalTikramColors.current
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.88f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onPlay)
            .testTag("chat-video-play")
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TikramIcon(IconName.play, t.onPrimaryContainer, 24.dp)
            Spacer(Modifier.width(8.dp))
            TikramText(label, TikramType.labelLarge, color = t.onPrimaryContainer)
        }
    }
}

/** Framed label with a retry affordance for media that could not be shown. */
@Composable private fun MediaKindUnavailable(label: String, onRetry: () -> Unit) {
    val t = LocalTikramColors.current
    Column(
        Modifier
            .fillMaxSize()
            .background(t.chip)
            .clickable(role = Role.Button, onClick = onRetry)
            .padding(8.dp)
            .testTag("chat-media-kind-unavailable"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank label falls back to a generic attachment string.
        TikramText((label.ifBlank { stringResource(R.string.flow_attach_add) }), TikramType.labelLarge, color = t.ink2)
        TikramText(
            stringResource(R.string.mf_retry),
            TikramType.labelSmall,
            modifier = Modifier.padding(top = 4.dp),
            color = t.primary,
        )
    }
}

/** Framed placeholder with a retry affordance. */
@Composable
private fun PhotoMissing(onRetry: () -> Unit) {
    val t = LocalTikramColors.current
    Column(
        Modifier
            .fillMaxSize()
            .background(t.chip)
            .clickable(role = Role.Button, onClick = onRetry)
            .padding(8.dp)
            .testTag("chat-photo-missing"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TikramText(stringResource(R.string.flow_photo_placeholder), TikramType.labelLarge, color = t.ink2)
        TikramText(
            stringResource(R.string.mf_retry), TikramType.labelSmall, modifier = Modifier.padding(top = 4.dp),
            color = t.primary,
        )
    }
}

@Composable
fun ChatPhotoStill(
    photo: PhotoNote,
    load: (suspend (PhotoNote) -> ByteArray?)?,
) {
    val offlineRender = LocalInspectionMode.current
    val retry = remember(photo.localUri, photo.remoteUrl, photo.mediaId) { mutableIntStateOf(0) }
    var bitmap by remember(photo.localUri, photo.remoteUrl, photo.mediaId) {
        mutableStateOf<ImageBitmap?>(null)
    }
    var failed by remember(photo.localUri, photo.remoteUrl, photo.mediaId) {
        mutableStateOf(false)
    }
    // In inspection mode the loader effect does not run, so read and decode the
    // local file synchronously there.
    if (offlineRender) {
        // Keyed on retry so tapping retry in a preview reads the file again.
        val previewBitmap = remember(photo.localUri, retry.intValue) {
            photo.localUri?.let(::readLocalPhoto)?.let(::decodePhotoBytes)?.asImageBitmap()
        }
        if (previewBitmap != null) {
            Image(
                bitmap = previewBitmap, contentDescription = photo.caption,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().testTag("chat-photo"),
            )
            // Returning here skips the loader, which never runs in inspection mode anyway.
            return
        }
    }
    // Load the bytes, decode them and publish the bitmap. A failed load leaves
    // the framed placeholder with a retry, which re-runs this loader.
    LaunchedEffect(photo.localUri, photo.remoteUrl, photo.mediaId, retry.intValue) {
        if (offlineRender) return@LaunchedEffect
        failed = false
        // Cleared so a retry shows the loading box, not the old image.
        bitmap = null
        val bytes = try {
            load?.invoke(photo)
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            null
        }
        val decoded = bytes?.let(::decodePhotoBytes)
        // Null, empty or undecodable bytes all end in the retry placeholder.
        if (decoded != null) bitmap = decoded.asImageBitmap() else failed = true
    }
    val shown = bitmap
    when {
        shown != null -> Image(
            bitmap = shown, contentDescription = photo.caption,
            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize().testTag("chat-photo"),
        )
        // Still loading (no failure yet, a loader is wired).
        !failed && load != null -> Box(
            Modifier.fillMaxSize().background(LocalTikramColors.current.chip).testTag("chat-photo-loading"),
        )
        else -> PhotoMissing { retry.intValue += 1 }
    }
}

/**
 * Resolve a [PhotoNote]'s bytes for display, in priority order: a download by
 * [PhotoNote.mediaId] when the note has a [PhotoNote.remoteUrl] → the local
 * file → a download by [PhotoNote.mediaId] for a note without a remote URL.
 * Returns null for a video, when nothing is resolvable or the download fails.
 */
suspend fun loadChatPhoto(
    note: PhotoNote,
    remote: suspend (String) -> ByteArray,
): ByteArray? {
    // Videos are loaded by loadChatVideo.
    if (note.video) return null

    // A failed or empty download falls through to the local file.
    val url = note.remoteUrl
    if (!url.isNullOrBlank()) {
        val id = note.mediaId
        // A remote URL only gates the download; the bytes are fetched by mediaId, not by the URL.
        if (id != null) {
            val downloaded = try {
                remote(id)
            } catch (cancellation: kotlinx.coroutines.CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            }
            // An empty download counts as a failure.
            if (downloaded != null && downloaded.isNotEmpty()) return downloaded
        }
    }
    note.localUri?.let(::readLocalPhoto)?.let { return it }
    // Last resort for a note that carries only a mediaId; a note with a remote
    // URL was already tried above.
    val id = note.mediaId
    // A note with a remote URL already had its download attempt above, so it is not fetched twice.
    if (id.isNullOrBlank() || !note.remoteUrl.isNullOrBlank()) return null
    return try {
        remote(id).takeIf { it.isNotEmpty() }
    } catch (cancellation: kotlinx.coroutines.CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        null
    }
}

/**
 * Resolve a video note's bytes for playback: a download by its media id first,
 * then the local file. Returns null for a note that is not a video.
 */
suspend fun loadChatVideo(
    note: PhotoNote,
    remote: suspend (String) -> ByteArray,
): ByteArray? {
    if (!note.video) return null
    val id = note.mediaId
    if (!id.isNullOrBlank()) {
        val downloaded = try {
            // An empty or oversized download is dropped and the local file is tried instead.
            remote(id).takeIf { it.isNotEmpty() && it.size <= 26_214_400L }
        } catch (cancellation: kotlinx.coroutines.CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            null
        }
        if (downloaded != null) return downloaded
    }
    // Goes through the same size cap as photos.
    return note.localUri?.let(::readLocalPhoto)
}

fun readLocalPhoto(uri: String): ByteArray? = try {
    // Only a "file:" string is parsed as a URI. Any other string is taken as a path, and one that
    // isn't an existing regular file gives null.
    val path = if (uri.startsWith("file:")) android.net.Uri.parse(uri).path else uri
    path?.let(::File)?.takeIf(File::isFile)?.let { file ->
        if (file.length() <= 0L || file.length() > 26_214_400L) {
            null
        } else {
            FileInputStream(file).use { AttachmentRules.readAtMost(it, 26_214_400L) }
        }
    }
} catch (_: Exception) {
    // Any read failure gives null, so callers see it as a missing file.
    null
}

/**
 * Decode photo bytes to a [Bitmap], sampled down so a multi-megapixel photo
 * doesn't exhaust memory.
 */
fun decodePhotoBytes(bytes: ByteArray): Bitmap? =
    try {
        if (bytes.isEmpty()) {
            null
        } else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Reads only the header into bounds; no pixels are allocated.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            // If the header can't be read, both bounds stay -1, sample stays 1 and the full decode
            // below returns null.
            val longest = maxOf(bounds.outWidth, bounds.outHeight)
            // Doubles until the longest side fits in 1280 px; BitmapFactory takes power-of-two
            // sample sizes. For 4000×3000, 4000 and 2000 exceed 1280, so sample becomes 4 and the
            // decode is about 1000×750.
            while (longest / (sample) > 1280) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        }
    } catch (_: Exception) {
        null
    }

/** Stops [player], if any, and deletes the cache files the bubble wrote for it. */
private fun releaseVideo(files: VideoTempFiles, player: VideoView?) {
    player?.stopPlayback()
    files.close()
}
