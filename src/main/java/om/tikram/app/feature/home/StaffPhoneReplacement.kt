package om.tikram.app.feature.home

/**
 * Who confirms a staff phone-number replacement, and what staff sees when their
 * old phone is gone.
 */
object StaffPhoneReplacement {

    /**
     * askOwner compares the confirmer role to this exact string, so a null confirmer or any other
     * role returns false, even when the status is pending.
     */
    const val HOUSEHOLD_OWNER = "household_owner"

    /**
     * True when the confirmer is the household owner and the replacement is
     * still pending. [confirmer] is the confirmer role; [status] the
     * replacement status.
     */
    fun askOwner(confirmer: String?, status: String): Boolean =
        confirmer == HOUSEHOLD_OWNER && status == "pending"

    /**
     * True when the replacement is already confirmed or recovered, so there is
     * nothing left to approve.
     */
    fun alreadyOnThisPhone(status: String): Boolean =
        status == "confirmed" || status == "recovered"

    /** The decision value for the household-owner Allow / Don't-allow action. */
    fun decision(allow: Boolean): String = if (allow) "confirm" else "deny"
}
