/*
 * Holds a single map point as a latitude and longitude pair.
 */
package om.tikram.app.data.model

data class CoveragePin(val lat: Double, val lng: Double)
