package om.tikram.app.design

/**
 * Step held as plain strings: its text, an optional condition and an optional icon.
 */
class SafetyStepV7(
    val text: String,
    val condition: String? = null,
    val icon: SafetyIcon? = null,
)
