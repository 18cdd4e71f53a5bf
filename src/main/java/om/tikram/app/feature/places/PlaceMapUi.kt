/*
 * Holds map panel state; copied, navFailed and apps start false or empty.
 */
package om.tikram.app.feature.places

data class PlaceMapUi(val distance: String?, val bearing: Int?, val locationOff: Boolean, val copied: Boolean = false, val navFailed: Boolean = false, val apps: List<String> = emptyList())
