package om.tikram.app.voice

/**
 * Decides which [RecognizerPlan] one phone gets. [plan] is a pure
 * function of [RecognizerFacts].
 */
object RecognizerPlanner {

    /** Lowest SDK with an on-device recognizer. */
    const val ON_DEVICE_MIN_SDK = 31

    /** Lowest SDK that can take a finished clip as recognizer input. */
    const val CLIP_INPUT_MIN_SDK = 33

    /**
     * Checks run in order and the first match wins. A null clipInputWorks or liveWorks counts as
     * working; only false rules a route out.
     */
    fun plan(facts: RecognizerFacts): RecognizerPlan = when {
        !facts.builtInOn -> RecognizerPlan.Off(OffReason.SettingOff)

        facts.sdk < ON_DEVICE_MIN_SDK
            || !facts.onDeviceAvailable
            || facts.serviceBroken -> RecognizerPlan.Off(OffReason.NoOnDeviceRecognizer)

        // Clip input is not known to fail on API 33+.
        facts.sdk >= CLIP_INPUT_MIN_SDK && facts.clipInputWorks != false ->
            RecognizerPlan.LivePcm

        // Running alongside is not known to fail.
        facts.liveWorks != false -> RecognizerPlan.LiveAlongside

        // Reached on API 33+ only when clip input and running alongside are both known to fail.
        facts.sdk >= CLIP_INPUT_MIN_SDK -> RecognizerPlan.Off(OffReason.NotOnThisPhone)

        // API 31-32 with running alongside known to fail: no route left.
        else -> RecognizerPlan.Off(OffReason.NotOnThisPhone)
    }
}
