package om.tikram.app.flow

/** Role-based access rights within a household. */
data class HouseholdAccess(
    val role: HouseholdRole,
    val showPrices: Boolean,
    val canApprove: Boolean,
    val canPay: Boolean,
    val rightsPending: Boolean = false,
) {
    /** True when the role is [HouseholdRole.Staff]. */
    val isStaff: Boolean get() = role == HouseholdRole.Staff

    /**
     * FULL leaves rightsPending at its default of false, so its owner rights are not pending.
     */
    companion object {
        /** Full owner-level access. */
        val FULL = HouseholdAccess(HouseholdRole.Owner, showPrices = true, canApprove = true, canPay = true)
    }
}
