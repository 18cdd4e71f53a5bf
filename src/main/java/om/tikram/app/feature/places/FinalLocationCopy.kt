package om.tikram.app.feature.places

/**
 * Texts grouped so the call site does not grow a parameter per sentence.
 */
data class FinalLocationCopy(
    val title: String,
    val home: String,
    val location: String,
    val otherHousehold: String,
    val addHome: String,
)
