package om.tikram.app.voice

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

/**
 * Writes one voice note to a file.
 *
 * This knows nothing about gestures or who is holding the button; it only
 * records, and reports why it could not.
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var target: File? = null

    /**
     * The recording ended on its own — the maximum duration or file size was
     * reached, or the recorder reported an error.
     */
    var onInterrupted: (() -> Unit)? = null

    val recording: Boolean get() = recorder != null

    /**
     * Start writing to [file]. Returns null on success, or the reason it failed.
     */
    fun start(file: File): FailReason? {
        // A path with no parent directory cannot be written.
        val directory = file.parentFile ?: return FailReason.SaveFailed

        // An existing directory passes; mkdirs() returning false means it could not be created.
        if (!directory.isDirectory && !directory.mkdirs()) return FailReason.SaveFailed

        // Check free space before opening the microphone.
        if (directory.usableSpace < MIN_FREE_BYTES) return FailReason.NoRoom

        // Drop any recorder still running, along with the file it was writing.
        release()

        // Try each sample rate and bit rate in turn; the last failure is reported.
        var failure: FailReason = FailReason.SaveFailed

        // Each pair gets a fresh recorder, since a failed one is released.
        for ((sampling, encoding) in CONFIGS) {
            val next = newRecorder()

            try {
                // MediaRecorder needs the source before the output format, and the format before
                // the encoder and output file.
                next.setAudioSource(MediaRecorder.AudioSource.MIC)
                next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                next.setAudioChannels(1)
                next.setAudioSamplingRate(sampling)
                next.setAudioEncodingBitRate(encoding)

                // 122_000 ms is 122 s; reaching it raises MAX_DURATION_REACHED.
                next.setMaxDuration(122_000)

                next.setOutputFile(file.absolutePath)

                // These callbacks only notify; the recorder keeps its state until stop() or
                // discard() is called.
                next.setOnErrorListener { _, _, _ -> onInterrupted?.invoke() }
                next.setOnInfoListener { _, what, _ ->
                    when (what) {
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED,
                        MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED -> onInterrupted?.invoke()
                    }
                }

                next.prepare()
                next.start()

                // Assigned only after start() succeeds, so recording stays false through failed
                // attempts.
                recorder = next
                target = file
                return null
            } catch (_: IOException) {
                // The output could not be prepared.
                next.release()
                // The partial file is removed so the next pair starts from nothing.
                file.delete()
                failure = FailReason.SaveFailed
            } catch (_: RuntimeException) {
                // The platform refused the capture, usually because the microphone is in use.
                next.release()
                file.delete()
                failure = FailReason.MicBusy
            }
        }

        // E.g. MicBusy on the first pair and SaveFailed on the second returns SaveFailed.
        return failure
    }

    /** The loudest the microphone has heard since it was asked, or 0 if not recording. */
    fun maxAmplitude(): Int = try {
        recorder?.maxAmplitude ?: 0
    } catch (_: RuntimeException) {
        0
    }

    /** Both of these throw on a recorder in the wrong state; that is swallowed. */
    fun pause()  { try { recorder?.pause()  } catch (_: RuntimeException) {} }
    fun resume() { try { recorder?.resume() } catch (_: RuntimeException) {} }

    /**
     * Finish the note and return its file — or null if there is not one to send.
     *
     * Stopping a recorder that has not yet produced any data throws a
     * RuntimeException, which here means the note is discarded.
     */
    fun stop(): File? {
        val next = recorder ?: return null
        val file = target

        // Cleared first, so recording reads false and no later call reaches this recorder,
        // whatever stop() does.
        recorder = null
        target = null

        // The recorder is released whatever the stop produced.
        val stopped = try {
            next.stop()
            true
        } catch (_: RuntimeException) {
            false
        }

        next.release()

        // An empty file counts as nothing to send and is deleted.
        if (stopped && file != null && file.length() != 0L) return file

        file?.delete()
        return null
    }

    /** Stop recording and remove what it wrote. */
    fun discard() {
        // Captured before stop() clears it; a successful stop returns the file, which is deleted
        // here.
        val file = target

        stop()
        file?.delete()
    }

    /** Let go of the microphone and delete any file being written. */
    private fun release() {
        recorder?.let {
            try {
                it.stop()
            } catch (_: RuntimeException) {}

            it.release()
        }

        recorder = null

        target?.delete()
        target = null
    }

    /**
     * MediaRecorder(Context) exists from API 31; older versions need the deprecated no-argument
     * constructor.
     */
    @Suppress("DEPRECATION")
    private fun newRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else MediaRecorder()

    companion object {
        /** The sample rate and bit rate tried first. */
        const val SAMPLE_RATE = 16_000
        // 32,000 bits a second is 4,000 bytes, so a full 122 s note is about 488,000 bytes, well
        // under MIN_FREE_BYTES (2,097,152).
        const val BIT_RATE = 32_000

        /** Sample rate and bit rate pairs, in the order they are tried. */
        val CONFIGS: List<Pair<Int, Int>> = listOf(
            SAMPLE_RATE to BIT_RATE,
            44_100 to 64_000,
        )

        /** Free space required before recording starts. */
        const val MIN_FREE_BYTES = 2L * 1024 * 1024

        /**
         * The duration of [file] in milliseconds, read from its metadata, or null
         * if it cannot be read.
         */
        fun durationOf(file: File): Long? {
            // Released in the finally block whether or not the duration was read.
            val metadata = MediaMetadataRetriever()

            return try {
                metadata.setDataSource(file.absolutePath)
                // Null when the key is missing or its value is not a number.
                metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
            } catch (_: RuntimeException) {
                null
            } finally {
                // The release can throw as well.
                try { metadata.release() } catch (_: Exception) {}
            }
        }
    }
}
