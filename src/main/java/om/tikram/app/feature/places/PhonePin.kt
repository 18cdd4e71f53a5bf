package om.tikram.app.feature.places

/**
 * A phone-location pin, held as one value so the accuracy it was read with, if known, travels
 * beside it.
 */
data class PhonePin(
    val lat: Double,
    val lng: Double,
    val accuracyM: Int?,
)
