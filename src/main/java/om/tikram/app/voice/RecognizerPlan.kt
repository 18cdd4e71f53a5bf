package om.tikram.app.voice

/**
 * What the live transcript does on one phone. Pure data; [Off] carries
 * the reason it is not running.
 */
sealed interface RecognizerPlan {

    /** Stream mic PCM into the recognizer. */
    data object LivePcm : RecognizerPlan

    /** Recognizer running alongside the PCM engine. */
    data object LiveAlongside : RecognizerPlan

    /** No live path on this phone. [reason] is what the caption shows. */
    data class Off(val reason: OffReason) : RecognizerPlan

    /** Written after the hold, from the recording on disk. */
    data object FromClip : RecognizerPlan
}
