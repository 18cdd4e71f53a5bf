package om.tikram.app.data.model

/**
 * Address of a job: pin coordinates and descriptive details.
 */
data class JobAddress(
    val lat: Double?,
    val lng: Double?,
    val landmark: String?,
    val wayNo: String?,
    val buildingNo: String?,
    val gatePhotoMediaId: String?,
)
