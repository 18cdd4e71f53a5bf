package om.tikram.app.flow

/** A household member's role. Unknown or missing values map to null. */
enum class HouseholdRole {
    Owner, Member, Staff, Guest;

    companion object {
        /**
         * Matching ignores case and surrounding whitespace; null, blank or unknown input gives
         * null.
         */
        fun of(raw: String?): HouseholdRole? = when (raw?.trim()?.lowercase()) {
            "owner" -> Owner
            "member" -> Member
            "staff" -> Staff
            "guest" -> Guest
            else -> null
        }
    }
}
