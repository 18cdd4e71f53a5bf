/*
 * Holds one wilaya's identifiers, names, outline polygons and bounding box.
 */
package om.tikram.app.flow

data class OmanWilayat(
    val wilayaId: Int,
    val governorateId: Int,
    val osmId: Long,
    val nameEn: String,
    val nameAr: String,
    val identityBasis: String,
    val polygons: List<List<List<GeoPoint>>>,
    val minLongitude: Double,
    val maxLongitude: Double,
    val minLatitude: Double,
    val maxLatitude: Double
) {
    /**
     * Recomputed through OmanWilayatCatalogLoader on every read.
     */
    val existingChipCode: String? get() = OmanWilayatCatalogLoader.chipCodeFor(wilayaId)
}
