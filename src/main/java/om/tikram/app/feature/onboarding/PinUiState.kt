package om.tikram.app.feature.onboarding

/**
 * PIN screen state.
 *
 * [keyProgress] drives the key preparation meter; [keyReady] tells when the key is ready.
 */
internal data class PinUiState(
    val stage: PinStage = PinStage.Choose,
    val digits: String = "",
    val keyProgress: Float = 1f,
    val keyReady: Boolean = true,
    val mismatch: Boolean = false,
    val deviceLinked: Boolean = false,
    val deviceExists: Boolean = false,
    val replacementPending: Boolean = false,
    val replacementAskOwner: Boolean = false,
    val replacementDenied: Boolean = false,
    val replacementChecking: Boolean = false,
    val failed: Boolean = false,
    /** Seconds left before another PIN attempt is allowed. */
    val pinUnlockWaitS: Int = 0,
    val pinUnlockReauth: Boolean = false,
    val abuseMessage: String? = null,
    val testerCode: String = "",
)
