package om.tikram.app.flow

/** A town with its position. */
data class TownNode(val osmId: Long, val kind: String, val nameEn: String, val nameAr: String, val wilayaId: Int, val latitude: Double, val longitude: Double)
