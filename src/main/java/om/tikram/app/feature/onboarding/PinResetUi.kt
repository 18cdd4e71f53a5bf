package om.tikram.app.feature.onboarding

/** Forgot-PIN flow state: the reset gate, the digits typed so far, the masked bound phone and a busy flag. */
internal data class PinResetUi(
    val gate: PinResetGate = PinResetGate(),
    val digits: String = "",
    val maskedPhone: String? = null,
    val busy: Boolean = false,
)
