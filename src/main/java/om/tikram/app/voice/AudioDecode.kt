package om.tikram.app.voice

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder

/** Decodes a recorded clip back to PCM for the recognizer and the level bars. */
object AudioDecode {

    private const val TIMEOUT_US = 10_000L

    /**
     * The clip's first audio track as mono 16 kHz PCM ([Levels.toMono16k]), or null when the file
     * cannot be read or decoded.
     */
    fun pcm16k(file: File): ShortArray? {
        if (!file.isFile) return null
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            extractor.setDataSource(file.absolutePath)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()

            val out = ShortArrayBuilder()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var idle = 0
            while (true) {
                if (!inputDone) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = decoder.getInputBuffer(inIndex)!!
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    // A decoder that stops answering after the end of input would hold the caller
                    // for ever; two seconds of silence from it end the read.
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> if (inputDone && ++idle > 200) break
                    // The decoder may settle on another rate or channel count than the container says.
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        rate = decoder.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channels = decoder.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    }
                    outIndex >= 0 -> {
                        val buffer = decoder.getOutputBuffer(outIndex)!!
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        out.add(buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer())
                        decoder.releaseOutputBuffer(outIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                }
            }
            Levels.toMono16k(out.toArray(), rate, channels)
        } catch (_: Exception) {
            // An unreadable container or a codec the phone lacks: no PCM.
            null
        } finally {
            try { codec?.stop() } catch (_: Exception) {}
            codec?.release()
            extractor.release()
        }
    }

    /** A growable ShortArray, so decoded chunks are not boxed. */
    private class ShortArrayBuilder {
        private var data = ShortArray(16_000)
        private var size = 0

        fun add(chunk: java.nio.ShortBuffer) {
            val n = chunk.remaining()
            if (size + n > data.size) data = data.copyOf(maxOf(data.size * 2, size + n))
            chunk.get(data, size, n)
            size += n
        }

        fun toArray(): ShortArray = data.copyOf(size)
    }
}
