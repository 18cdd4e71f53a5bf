package om.tikram.app.design

/** Same-visit next-step choice row. */
data class SameVisitChoiceUi(
    val id: String,
    val what: String,
    val why: String?,
    val benefit: String?,
    val ticked: Boolean,
)
