package om.tikram.app.feature.onboarding

/**
 * State of a PIN reset case as reported by the server.
 */
data class PinResetGate(
    val step: PinResetStep = PinResetStep.Intro,
    val phoneProvedByServer: Boolean = false,
    val factor: PinResetFactor? = null,
    /** The server allows the new PIN to be set. */
    val mayReplacePin: Boolean = false,
    val coolingOffUntilEpochMs: Long? = null,
    val caseId: String? = null,
    val error: PinResetError? = null,
    val approvalSent: Boolean = false,
    val limitsLifted: Boolean = false,
    /** Another device of the household owner approved this reset. */
    val ownerApproved: Boolean = false,
    /** A finished reset is still to be confirmed as the person's own. */
    val alertPending: Boolean = false,
)
