package om.tikram.app.feature.ask

/** Copy for the submenu screen, with English defaults. */
data class SubmenuCopy(
    val mostCommon: String = "Most common",
    val common: String = "Common",
    val urgent: String = "May be urgent",
    val elseTitle: String = "Something else? Describe it",
    val elseHint: String = "Tap the mic, or type it",
    val back: String = "Back",
    val mic: String = "Describe by voice",
    val type: String = "Type it",
    val whichService: String = "Which service do you need?",
)
