/*
 * Describes a wilayat option with bilingual names, linked to its governorate by id.
 */
package om.tikram.app.feature.places

data class PlaceWilayatOption(val code: String, val nameEn: String, val nameAr: String, val governorateId: Int)
