/*
 * Two saved place kinds, each paired with a lowercase string value.
 */
package om.tikram.app.feature.places

enum class SavedPlaceKind(val wireValue: String) {
    Home("home"), Business("business"),
}
