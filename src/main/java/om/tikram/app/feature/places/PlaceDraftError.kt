/*
 * Enumerates the error cases for a place draft's label, business name and subtype.
 */
package om.tikram.app.feature.places

enum class PlaceDraftError {
    PlaceLabelRequired, PlaceLabelTooLong,
    BusinessNameRequired, BusinessNameTooLong,
    BusinessSubtypeRequired,
}
