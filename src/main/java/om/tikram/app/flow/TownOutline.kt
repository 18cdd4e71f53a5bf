package om.tikram.app.flow

/** A town boundary. `polygons` holds polygon -> ring -> point. */
data class TownOutline(
  val osmId: Long, val osmType: String, val kind: String,
  val nameEn: String, val nameAr: String, val wilayaId: Int,
  val polygons: List<List<List<GeoPoint>>>,
)
