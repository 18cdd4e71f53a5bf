package om.tikram.app.data.model

/**
 * At most one place anchors a tech round: a saved home or a job pin, never
 * both. Both may be null.
 */
data class RoundPlace(
    val homeId: String? = null,
    val pin: JobPin? = null,
) {
    init {
        // Passing both a home and a pin throws IllegalArgumentException.
        require(homeId == null || pin == null)
    }
}
