package om.tikram.app.feature.onboarding

/** What the phone screen needs to know once the ViewModel wires it */
data class PhoneUiState(
    val digits: String = "",
    val error: PhoneError? = null,
    val sending: Boolean = false,
    val offline: Boolean = false,
    val whatsAppAvailable: Boolean = true,
    /** Whether the phone field holds focus. */
    val focused: Boolean = true,
    /** Seconds left until sending is allowed again. */
    val lockedForS: Int = 0,
    /** A change-number request is pending on the server. */
    val accountSwitchPending: Boolean = false,
    /** The pending change-number request could not be resolved and needs recovery. */
    val accountSwitchNeedsRecovery: Boolean = false,
)
