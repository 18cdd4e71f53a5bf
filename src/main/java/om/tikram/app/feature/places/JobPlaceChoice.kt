package om.tikram.app.feature.places

/**
 * A chosen job place: either a saved home or a one-off pin.
 */
sealed interface JobPlaceChoice {
    /**
     * Data class equality: two Saved choices match when their homeId strings match.
     */
    data class Saved(val homeId: String) : JobPlaceChoice
    data class Once(val pin: OncePin) : JobPlaceChoice
}
