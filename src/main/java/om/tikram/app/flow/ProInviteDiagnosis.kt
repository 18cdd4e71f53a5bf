package om.tikram.app.flow

/** A public diagnosis label and its rounded confidence percentage. */
data class ProInviteDiagnosis(
    val label: String,
    val confidencePercent: Int,
)
