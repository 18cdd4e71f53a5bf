package om.tikram.app.flow

/** An earlier-gas recovery hold and the thread it came from. */
data class EarlierGasRecovery(
    val hold: DescribeSafetyRecovery.Hold,
    val sourceThreadId: String,
)
