package om.tikram.app.voice

/**
 * Feeds the same PCM to the recognizer and the clip, and keeps both sinks in the same phase.
 * Only [Phase.Live] accepts writes; [Phase.Stopped] and [Phase.Cancelled] are terminal.
 */
class PcmFanout(private val recognizer: PcmSink, private val clip: PcmSink) {

    enum class Phase { Idle, Live, Paused, Stopped, Cancelled }

    /**
     * Volatile, so a phase change on one thread is seen by write on another.
     */
    @Volatile var phase: Phase = Phase.Idle
        private set
    val accepting get() = phase == Phase.Live

    /**
     * Only the first call from Idle can succeed; a denied permission cancels for good.
     */
    fun open(permissionGranted: Boolean): Boolean = when (phase) {
        Phase.Idle -> if (permissionGranted) {
            phase = Phase.Live
            // Both sinks are opened before the first byte arrives.
            recognizer.open(); clip.open()
            true
        } else { phase = Phase.Cancelled; false }
        else -> false
    }

    fun write(pcm: ByteArray) {
        // Writes while Paused are dropped, not buffered.
        if (phase != Phase.Live) return
        // Empty chunks never reach either sink.
        if (pcm.isEmpty()) return
        recognizer.write(pcm); clip.write(pcm)
    }

    fun pause() {
        if (phase == Phase.Live) phase = Phase.Paused
    }

    fun resume() {
        if (phase == Phase.Paused) phase = Phase.Live
    }

    /** Closes both sinks; the result is whether the clip closed successfully. */
    fun stop(): Boolean {
        if (phase != Phase.Live && phase != Phase.Paused) return false
        // The phase is set first, so a second stop returns false without closing again.
        phase = Phase.Stopped
        // The recognizer's close result is ignored; only the clip decides the return.
        recognizer.close()
        return clip.close()
    }

    fun cancel() {
        when (phase) {
            Phase.Stopped, Phase.Cancelled -> Unit
            // From Idle no sink was opened, so there is nothing to discard.
            Phase.Idle -> phase = Phase.Cancelled
            Phase.Live, Phase.Paused -> {
                phase = Phase.Cancelled
                recognizer.discard()
                clip.discard()
            }
        }
    }
}
