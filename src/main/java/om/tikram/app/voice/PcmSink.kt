package om.tikram.app.voice

/**
 * A byte sink fed from the phone's PCM, kept free of Android audio types so the fan-out runs in
 * a JVM test.
 */
interface PcmSink {
    /**
     * PcmFanout calls this once, before any write.
     */
    fun open()
    fun write(pcm: ByteArray)
    /** Finishes the sink; false if it could not be completed. */
    fun close(): Boolean
    /** Drops whatever was written. */
    fun discard()
}
