package om.tikram.app.voice

import java.io.File

/**
 * Duration and level bars of a finished clip. The file is decoded to
 * 16 kHz PCM; the duration combines the recorder's metadata with the
 * decoded length, and the bars come from the PCM, or are empty bars when
 * decoding fails.
 */
fun measureClip(file: File): Pair<Long, List<Float>> {
    val meta = VoiceRecorder.durationOf(file)
    val pcm = AudioDecode.pcm16k(file)
    // 16 kHz samples → milliseconds.
    val audioMs = if (pcm != null && pcm.isNotEmpty()) pcm.size * 1000L / Levels.TARGET_RATE else 0L
    // Empty PCM still goes to pcmLevels. Only null falls back to empty bars.
    return Playback.recordedMs(meta, audioMs) to
        if (pcm != null) Levels.pcmLevels(pcm) else Levels.bars(emptyList())
}
