package om.tikram.app.feature.places

/** The form's state. Kind defaults to Home. */
data class PlaceDraft(
    val placeLabel: String = "",
    val businessName: String = "",
    val kind: SavedPlaceKind = SavedPlaceKind.Home,
    val homeType: ResidentialPlaceType = ResidentialPlaceType.Villa,
    val businessSubtype: BusinessPlaceSubtype? = null,
)
