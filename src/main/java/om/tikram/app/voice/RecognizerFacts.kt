package om.tikram.app.voice

/**
 * What is known about one phone's recognizer, the input of [RecognizerPlanner.plan].
 * [clipInputWorks] and [liveWorks] are null while still unknown.
 */
data class RecognizerFacts(
    val builtInOn: Boolean,
    val sdk: Int,
    val onDeviceAvailable: Boolean,
    val serviceBroken: Boolean,
    val clipInputWorks: Boolean?,
    val liveWorks: Boolean?,
)
