package om.tikram.app.events

/** Time span — either end may be absent ("فتح الآن"). */
data class When(
    val startAt: String?,
    val endAt: String?,
    val label: String? = null,
)
