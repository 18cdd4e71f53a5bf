package om.tikram.app.feature.roles

/** Customer call-out rules for a visit. */
enum class TechRule {
    /**
     * Declaration order fixes ordinal and compareTo; reordering entries changes both, and of()
     * maps codes by name, not position.
     */
    WomenAtHome,
    ShoesOff,
    MajlisOnly,
    WaitMale,
    NoBell,
    Dog;

    companion object {
        /**
         * Maps a plain rule code to a typed rule, ignoring surrounding
         * whitespace and case; null for unknown codes.
         */
        fun of(code: String?) = when (code?.trim()?.lowercase()) {
            "women_at_home" -> WomenAtHome
            "shoes_off" -> ShoesOff
            "majlis_only" -> MajlisOnly
            "wait_male" -> WaitMale
            "no_bell" -> NoBell
            "dog" -> Dog
            else -> null
        }
    }
}
