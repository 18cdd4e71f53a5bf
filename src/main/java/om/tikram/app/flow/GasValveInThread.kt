package om.tikram.app.flow

/** A gas valve question as shown in a thread, with its optional quick-answer labels. */
data class GasValveInThread(
    val questionId: String?,
    val text: String,
    val yesLabel: String?,
    val noLabel: String?,
    /** Which quick answer was given, if any. */
    val answeredYes: Boolean?,
)
