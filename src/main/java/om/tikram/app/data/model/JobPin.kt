package om.tikram.app.data.model

/** A job's map position. */
data class JobPin(
    val lat: Double,
    val lng: Double,
)
