/*
 * Sealed result of saving a public pin, with five possible outcomes; only TooFar and Set carry
 * data.
 */
package om.tikram.app.feature.places

/** Outcome of saving a public pin. */
sealed interface PublicPinSaveChoice {
    data object Keep : PublicPinSaveChoice

    data object Reset : PublicPinSaveChoice

    data object Unavailable : PublicPinSaveChoice

    /**
     * Holds the allowed maximum as an Int and the measured distance as a Long.
     */
    data class TooFar(
        val maxM: Int,
        val distanceM: Long,
    ) : PublicPinSaveChoice

    data class Set(
        val pin: MapPin,
    ) : PublicPinSaveChoice
}
