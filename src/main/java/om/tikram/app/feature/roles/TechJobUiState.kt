package om.tikram.app.feature.roles

/**
 * Everything the on-job key-facts panel renders. Optional fields stay null
 * when not known.
 */
data class TechJobUiState(
    val jobRef: String,
    val sub: String,
    val step: TechJobStep,
    /** Door opener, when known. */
    val doorOpener: String?,
    /** Address of the visit. */
    val addressLine: String,
    /** Nearby landmark, when known. */
    val landmark: String?,
    /** Time-window label; null when not known. */
    val window: String? = null,
    val eta: String? = null,
    val busy: Boolean = false,
    val startWork: Boolean = false,
    val waitingOnChangeOrder: Boolean = false,
    /** Null = no distance-sharing state to show. */
    val distanceShare: TechDistanceShare? = null,
)
