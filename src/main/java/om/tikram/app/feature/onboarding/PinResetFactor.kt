package om.tikram.app.feature.onboarding

/** Which second factor this reset is waiting on. */
enum class PinResetFactor {
    /**
     * Held in PinResetGate.factor, where null means no factor is set.
     */
    Email,

    HouseholdOwner,
}
