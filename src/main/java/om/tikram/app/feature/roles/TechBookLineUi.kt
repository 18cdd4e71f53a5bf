package om.tikram.app.feature.roles

/** One code line on the booking. */
data class TechBookLineUi(
    val code: String,
    val label: String,
    val total: String,
    val labour: String?,
    val part: String?,
    val selected: Boolean,
)
