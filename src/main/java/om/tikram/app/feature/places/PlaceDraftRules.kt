/*
 * Maps wire strings onto place enums and checks a place draft before it is saved.
 */
package om.tikram.app.feature.places

/**
 * An unknown or null wire value falls back to Villa instead of failing.
 */
fun residentialPlaceTypeFromWire(value: String?): ResidentialPlaceType = ResidentialPlaceType.entries.firstOrNull { it.wireValue == value } ?: ResidentialPlaceType.Villa
fun businessPlaceSubtypeFromWire(value: String?): BusinessPlaceSubtype? = BusinessPlaceSubtype.entries.firstOrNull { it.wireValue == value }
/**
 * Either field can mark a business; anything else, including two nulls, yields Home.
 */
fun savedPlaceKindFromWire(kind: String?, type: String?): SavedPlaceKind = if (kind == SavedPlaceKind.Business.wireValue || type == "business") SavedPlaceKind.Business else SavedPlaceKind.Home

fun PlaceDraft.selectKind(kind: SavedPlaceKind): PlaceDraft =
    if (this.kind == kind) {
        this
    } else {
        // Changing kind clears the business name and subtype, so old business fields don't carry
        // over.
        copy(businessName = "", kind = kind, businessSubtype = null)
    }

/**
 * Returns the first failing check, or null; lengths count trimmed text, so 62 characters with a
 * space at each end pass at 60.
 */
fun PlaceDraft.validate(): PlaceDraftError? {
    val label = placeLabel.trim()
    if (label.isEmpty()) return PlaceDraftError.PlaceLabelRequired
    if (label.length > 60) return PlaceDraftError.PlaceLabelTooLong
    if (kind == SavedPlaceKind.Business) {
        val businessName = businessName.trim()
        if (businessName.isEmpty()) return PlaceDraftError.BusinessNameRequired
        if (businessName.length > 60) return PlaceDraftError.BusinessNameTooLong
        if (businessSubtype == null) return PlaceDraftError.BusinessSubtypeRequired
    }
    return null
}
