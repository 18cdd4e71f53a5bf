package om.tikram.app.flow

/** A coordinate, longitude first. */
data class GeoPoint(val longitude: Double, val latitude: Double)
