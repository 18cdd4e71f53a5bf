package om.tikram.app.voice

/**
 * Decides, clip by clip, whether the live recognition path works on this phone.
 */
object LiveLearning {

    data class Verdict(val liveWorks: Boolean?, val strikes: Int)

    /**
     * [Verdict.liveWorks] is null while the question is still open.
     *
     * A silenced recorder settles it as not working; heard words settle it as working. A clip
     * without speech changes nothing; a clip with speech but no words adds a strike, and
     * [STRIKES] strikes settle it as not working.
     */
    fun judge(
        previousStrikes: Int,
        heardWords: Boolean,
        clipHadSpeech: Boolean,
        recorderSilenced: Boolean,
    ): Verdict {
        /**
         * A silenced recorder outranks heard words and jumps straight to STRIKES.
         */
        if (recorderSilenced) return Verdict(false, STRIKES)
        /**
         * Heard words clear any earlier strikes.
         */
        if (heardWords) return Verdict(true, 0)
        if (!clipHadSpeech) return Verdict(null, previousStrikes)
        val next = previousStrikes + 1
        /**
         * With STRIKES at 2, the second clip with speech but no words settles it as not working.
         */
        return if (next >= STRIKES) Verdict(false, next) else Verdict(null, next)
    }

    /** How long the recorder may report zero amplitude before it counts as silenced. */
    const val RECORDER_SILENT_MS = 1200L

    /** The level at which a clip counts as containing speech. */
    const val SPEECH_LEVEL = 0.35f

    /** Clips with speech but no words before the live path is judged not to work. */
    const val STRIKES = 2

    /**
     * A null zeroSince means amplitude is not currently zero. Zero since 1000 with now at 2200
     * counts as silenced.
     */
    fun recorderSilenced(zeroSince: Long?, now: Long): Boolean =
        zeroSince != null && now - zeroSince >= RECORDER_SILENT_MS
}
