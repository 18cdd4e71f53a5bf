package om.tikram.app.voice

/** One running recognition; [stop] ends its audio so the last words arrive. */
interface RecognitionSession {
    fun stop()
}
