package om.tikram.app.flow

/** A predefined place with its label resource and whether it is outdoors. */
data class StandardPlace(
    val key: String,
    val kind: String,
    val labelRes: Int,
    val outdoor: Boolean,
)
