package om.tikram.app.feature.roles

/** A won job, with its current stage. */
data class WonJobUi(
    val jobId: String,
    val category: String,
    val title: String,
    val sub: String,
    val stage: WonStage,
)
