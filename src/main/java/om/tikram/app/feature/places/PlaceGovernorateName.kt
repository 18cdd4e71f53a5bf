/*
 * Pairs a governorate's English and Arabic display names.
 */
package om.tikram.app.feature.places

data class PlaceGovernorateName(val english: String, val arabic: String)
