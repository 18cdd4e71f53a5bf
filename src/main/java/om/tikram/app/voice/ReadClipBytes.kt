package om.tikram.app.voice

import java.io.File

/** Reads the whole clip file at [VoiceClip.path]. */
internal fun readClipBytes(clip: VoiceClip): ByteArray {
    // Loads the whole file into memory. A missing file makes readBytes throw.
    return File(clip.path).readBytes()
}
