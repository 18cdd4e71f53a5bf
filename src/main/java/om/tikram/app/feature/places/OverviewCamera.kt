package om.tikram.app.feature.places

/**
 * How the surroundings map settles its camera once a fetch lands pins: named fields in place of
 * look-alike constructors, so a `north`/`south` pair is not swapped by accident.
 */
sealed interface OverviewCamera {

    /** Centre on a point at a given zoom. */
    data class Centre(val lat: Double, val lng: Double, val zoom: Double) : OverviewCamera

    /** Fit the camera to these bounds. */
    data class Fit(val south: Double, val west: Double, val north: Double, val east: Double) :
        OverviewCamera
}
