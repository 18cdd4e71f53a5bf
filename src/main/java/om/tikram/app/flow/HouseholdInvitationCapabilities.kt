package om.tikram.app.flow

/** Which household invitation operations are available. */
data class HouseholdInvitationCapabilities(
    val listPending: Boolean,
    val cancelPending: Boolean,
    val declinePreview: Boolean,
)
