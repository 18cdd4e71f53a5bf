package om.tikram.app.feature.ask

/** Whether the bar shows the step and the exit control. */
data class UnderstandChrome(
    val showStep: Boolean,
    val showExit: Boolean,
)
