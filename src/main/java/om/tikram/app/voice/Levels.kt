package om.tikram.app.voice

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min

/**
 * The mic-level math, in one place and without Android, so it can be unit tested.
 */
object Levels {

    /** The bar's resting height: the floor for every column. */
    const val REST = 0.12f

    /** The sample rate that [toMono16k] produces. */
    const val TARGET_RATE = 16_000

    /**
     * Interleaved PCM to mono at [TARGET_RATE].
     *
     * Mono mixes by averaging the channels. Resampling is linear interpolation. The result is
     * always a new array, even when no conversion is needed.
     */
    fun toMono16k(pcm: ShortArray, rate: Int, channels: Int): ShortArray {
        require(rate > 0 && channels > 0) { "rate $rate, channels $channels" }
        // A trailing partial frame is dropped: 5 samples at 2 channels give 2 frames.
        val frames = pcm.size / channels
        val mono = if (channels == 1) pcm else ShortArray(frames) { frame ->
            var sum = 0
            for (c in 0 until channels) sum += pcm[frame * channels + c]
            (sum / channels).toShort()
        }
        // Only the one-channel path shares the input array, so it is copied here to keep the
        // result always new.
        if (rate == TARGET_RATE) return if (mono === pcm) pcm.copyOf() else mono
        // Long keeps frames * 16000 from overflowing Int. For example, 44100 frames at 44100 Hz
        // give 16000 samples. Zero frames give an empty output, so the loop never reads mono.
        val out = ShortArray((frames.toLong() * TARGET_RATE / rate).toInt())
        val step = rate.toDouble() / TARGET_RATE
        for (i in out.indices) {
            val src = i * step
            // The last output positions can land past the final frame, so both indexes are clamped
            // to it.
            val i0 = src.toInt().coerceAtMost(frames - 1)
            val i1 = (i0 + 1).coerceAtMost(frames - 1)
            val frac = src - i0
            val v = mono[i0] * (1 - frac) + mono[i1] * frac
            // Math.rint rounds half to even. The clamp keeps the value inside Short's range before
            // narrowing.
            out[i] = Math.rint(v).toInt().coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    /**
     * Amplitude to a bar height: log, so quiet speech is not flattened to a sliver.
     * Decibels against full scale, with [FLOOR_DB] mapped to 0.
     */
    fun level(maxAmplitude: Int): Float {
        if (maxAmplitude <= 0) return 0f
        // abs(-32768) from peak is 32768, so the cap makes anything at or above full scale read as
        // 1.
        val a = min(maxAmplitude, Short.MAX_VALUE.toInt()).toDouble()
        // Full scale 32767 is 0 dB and gives 1. An amplitude of 1036 is about -30 dB, giving (-30
        // + 50) / 50 = 0.4. Anything under -50 dB clamps to 0.
        val live = (20 * log10(a / Short.MAX_VALUE) + FLOOR_DB) / FLOOR_DB
        return live.coerceIn(0.0, 1.0).toFloat()
    }

    /**
     * [levels] reduced to [n] columns: each column takes the loudest level of its stretch,
     * floored at [REST].
     */
    fun bars(levels: List<Float>, n: Int = 24): List<Float> {
        if (n <= 0) return emptyList()
        if (levels.isEmpty()) return List(n) { REST }
        return List(n) { i ->
            val from = levels.size * i / n
            // Every column reads at least one level. With 3 levels and 6 columns, pairs of columns
            // share one level.
            val to = ((i + 1) * levels.size / n).coerceAtLeast(from + 1).coerceAtMost(levels.size)
            var loudest = 0f
            for (j in from until to) loudest = max(loudest, levels[j])
            // Columns never drop below the resting height.
            max(REST, loudest.coerceIn(0f, 1f))
        }
    }

    /**
     * Column levels computed from PCM: the RMS of each window, mapped through [level] and
     * floored at [REST].
     */
    fun pcmLevels(pcm: ShortArray, windows: Int = 24): List<Float> {
        if (windows <= 0) return emptyList()
        if (pcm.isEmpty()) return List(windows) { REST }
        return List(windows) { i ->
            val from = (i.toLong() * pcm.size / windows).toInt()
            val to = ((i + 1).toLong() * pcm.size / windows).toInt().coerceAtLeast(from + 1)
                .coerceAtMost(pcm.size)
            var sumSq = 0.0
            for (j in from until to) sumSq += pcm[j].toDouble() * pcm[j]
            val rms = kotlin.math.sqrt(sumSq / (to - from)).toInt()
            max(REST, level(rms))
        }
    }

    /** Peak |sample| of 16-bit little-endian PCM. A trailing odd byte is ignored. */
    fun peak(pcm: ByteArray): Int {
        var m = 0
        var i = 0
        while (i + 1 < pcm.size) {
            // The low byte is masked to unsigned. The high byte keeps its sign, so the pair
            // decodes as signed 16-bit.
            val s = ((pcm[i].toInt() and 0xff) or (pcm[i + 1].toInt() shl 8)).toShort().toInt()
            m = max(m, kotlin.math.abs(s))
            i += 2
        }
        return m
    }

    /** Samples [from] until [to] as 16-bit little-endian bytes. */
    fun toBytes(pcm: ShortArray, from: Int = 0, to: Int = pcm.size): ByteArray {
        // This needs from <= to; otherwise the array size is negative and this throws.
        val out = ByteArray((to - from) * 2)
        var o = 0
        for (i in from until to) {
            val s = pcm[i].toInt()
            out[o++] = (s and 0xff).toByte()
            out[o++] = (s shr 8 and 0xff).toByte()
        }
        return out
    }

    private const val FLOOR_DB = 50.0
}
