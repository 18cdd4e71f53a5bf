package om.tikram.app.voice

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import java.io.File

/**
 * The live-PCM recording ([RecognizerPlan.LivePcm]): the microphone read as 16 kHz mono PCM and
 * handed through a [PcmFanout] to the recognizer's [PcmStream] and to the clip's AAC file at once.
 */
internal class PcmCapture(stream: PcmStream, file: File) {

    private val fanout = PcmFanout(
        recognizer = object : PcmSink {
            override fun open() {}
            override fun write(pcm: ByteArray) = stream.write(pcm)
            override fun close(): Boolean = true.also { stream.stop() }
            override fun discard() = stream.stop()
        },
        clip = AacClipSink(file),
    )
    private var record: AudioRecord? = null
    private var reader: Thread? = null

    /** The loudest sample read since the last ask, like [MediaRecorder.getMaxAmplitude]. */
    @Volatile private var peak = 0
    @Volatile private var running = false

    /** Opens the microphone and both sinks; false when either cannot be had. */
    @SuppressLint("MissingPermission") // The controller starts recording only once the permission is granted.
    fun start(): Boolean {
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (size <= 0) return false
        val mic = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2)
        } catch (_: RuntimeException) {
            return false
        }
        val opened = mic.state == AudioRecord.STATE_INITIALIZED &&
            runCatching { fanout.open(permissionGranted = true) }.getOrDefault(false)
        if (!opened) {
            fanout.cancel()
            mic.release()
            return false
        }
        record = mic
        running = true
        mic.startRecording()
        reader = Thread({
            val chunk = ByteArray(size)
            while (running) {
                val n = mic.read(chunk, 0, chunk.size)
                if (n <= 0) continue
                val pcm = chunk.copyOf(n)
                peak = maxOf(peak, Levels.peak(pcm))
                fanout.write(pcm)
            }
        }, "voice-pcm").also { it.start() }
        return true
    }

    fun maxAmplitude(): Int = peak.also { peak = 0 }

    fun pause() = fanout.pause()

    fun resume() = fanout.resume()

    /** Ends the recording; true when the clip file was finished. */
    fun stop(): Boolean = finish { fanout.stop() }

    /** Ends the recording and drops what both sinks had. */
    fun discard() {
        finish { fanout.cancel(); false }
    }

    private fun finish(end: () -> Boolean): Boolean {
        val mic = record ?: return false
        record = null
        // The reader is done before the sinks close, so no write reaches a closing encoder.
        running = false
        runCatching { mic.stop() }
        reader?.join(READER_JOIN_MS)
        val done = end()
        mic.release()
        return done
    }

    private companion object {
        const val RATE = Levels.TARGET_RATE
        const val READER_JOIN_MS = 1_000L
    }
}

/** 16 kHz mono PCM encoded to AAC in an MPEG-4 file, the format [VoiceRecorder] writes. */
private class AacClipSink(private val file: File) : PcmSink {
    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var samples = 0L
    private var written = 0

    override fun open() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, Levels.TARGET_RATE, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, VoiceRecorder.BIT_RATE)
        }
        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec = encoder
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()
        muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    override fun write(pcm: ByteArray) = feed(pcm, end = false)

    override fun close(): Boolean {
        val ok = runCatching { feed(ByteArray(0), end = true); muxer?.takeIf { track >= 0 }?.stop() }.isSuccess
        release()
        // A file without a single encoded frame is no clip.
        if (ok && written > 0) return true
        file.delete()
        return false
    }

    override fun discard() {
        release()
        file.delete()
    }

    private fun feed(pcm: ByteArray, end: Boolean) {
        val encoder = codec ?: return
        var offset = 0
        while (offset < pcm.size || end) {
            val index = encoder.dequeueInputBuffer(TIMEOUT_US)
            if (index >= 0) {
                val buffer = encoder.getInputBuffer(index)!!
                val n = minOf(buffer.remaining(), pcm.size - offset)
                buffer.put(pcm, offset, n)
                val last = end && offset + n >= pcm.size
                encoder.queueInputBuffer(index, 0, n, samples * 1_000_000 / Levels.TARGET_RATE, if (last) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                samples += n / 2
                offset += n
                if (last) return drain(untilEnd = true)
            }
            drain(untilEnd = false)
        }
    }

    private fun drain(untilEnd: Boolean) {
        val encoder = codec ?: return
        val info = MediaCodec.BufferInfo()
        var idle = 0
        while (true) {
            val index = encoder.dequeueOutputBuffer(info, TIMEOUT_US)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!untilEnd || ++idle > 200) return
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    track = muxer!!.addTrack(encoder.outputFormat)
                    muxer!!.start()
                }
                index >= 0 -> {
                    val buffer = encoder.getOutputBuffer(index)!!
                    // The codec's setup block went into the track format; only audio frames are written.
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && info.size > 0 && track >= 0) {
                        muxer!!.writeSampleData(track, buffer, info)
                        written++
                    }
                    encoder.releaseOutputBuffer(index, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private fun release() {
        runCatching { codec?.stop() }
        codec?.release()
        codec = null
        runCatching { muxer?.release() }
        muxer = null
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
    }
}
