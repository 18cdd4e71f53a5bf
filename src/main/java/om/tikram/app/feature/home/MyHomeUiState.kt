package om.tikram.app.feature.home

/**
 * What the My Home card draws from, kept as plain data: the load state, whether
 * it is a last-known copy, the places, and the home folks.
 */
data class MyHomeUiState(
    val load: MyHomeLoad,
    val stale: Boolean = false,
    val places: List<MyHomePlace> = emptyList(),
    val people: List<MyHomePerson> = emptyList(),
    // Pending requests, and whether to show the move-pin entry on place rows.
    val requests: List<RequestCard>? = null,
    val canMovePin: Boolean = false,
)
