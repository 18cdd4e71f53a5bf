package om.tikram.app.feature.roles

/** A sent lead, keyed by its invitation id. */
data class SentLeadUi(
    val invitationId: String,
    val category: String,
    val title: String,
    val sub: String,
)
