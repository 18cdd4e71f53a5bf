package om.tikram.app.voice

/** A [RecognitionSession] that is fed raw PCM bytes. */
interface PcmStream : RecognitionSession {
    fun write(pcm: ByteArray)
}
