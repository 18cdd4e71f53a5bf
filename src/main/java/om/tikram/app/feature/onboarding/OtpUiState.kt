package om.tikram.app.feature.onboarding

/** What the OTP screen knows once phone identifies an account */
internal data class OtpUiState(
    val phone: String,
    val digits: String = "",
    /** Single editing position, 0..digits.length. */
    val cursor: Int = digits.length,
    val resendInS: Int = 0,
    val verifying: Boolean = false,
    val error: OtpError? = null,
    val triesLeft: Int? = null,
    val lockedForS: Int = 0,
    val whatsAppAvailable: Boolean = true,
    /** Did the challenge go out on WhatsApp? */
    val sentOnWhatsApp: Boolean = false,
) {
    /**
     * Any positive lockedForS counts as locked; zero and negative counts both read as unlocked, so
     * no separate flag needs resetting.
     */
    val locked: Boolean get() = lockedForS > 0
}
