package om.tikram.app.flow

import java.util.Locale

/**
 * Oman's wilayats with their outlines ([OmanWilayatCatalogLoader]): finds the wilayat a point
 * lies in and, with the town catalog, the settlement there.
 */
data class OmanWilayatCatalog(
    val features: List<OmanWilayat>,
) {
    /** The wilayat whose outline holds the point; the first in catalog order when outlines touch. */
    fun containing(latitude: Double, longitude: Double): OmanWilayat? = features.firstOrNull { wilayat ->
        latitude in wilayat.minLatitude..wilayat.maxLatitude &&
            longitude in wilayat.minLongitude..wilayat.maxLongitude &&
            wilayat.polygons.any { polygon -> polygonContains(polygon, latitude, longitude) }
    }

    /**
     * The suggestion for a point: its wilayat, in [language], and the town there when [towns]
     * knows one. Null outside every wilayat.
     */
    fun suggestWithTown(
        latitude: Double,
        longitude: Double,
        language: String,
        towns: OmanTownCatalog?,
    ): WilayatSuggestion? {
        val wilayat = containing(latitude, longitude) ?: return null
        val town = towns?.townAt(wilayat.wilayaId, latitude, longitude, language).orEmpty()
        return WilayatSuggestion.from(wilayat, language).copy(town = town)
    }
}

/**
 * Oman's settlements: outlined ones, and point ones with a search radius per kind
 * ([OmanTownCatalogLoader]).
 */
data class OmanTownCatalog(
    val nodes: List<TownNode>,
    val outlines: List<TownOutline>,
    val radiiKm: Map<String, Double>,
) {
    /**
     * The settlement at a point of wilayat [wilayaId]: an outline holding it, else the nearest
     * point settlement whose radius reaches it. The name is in [language], falling back to the
     * other one; null when none.
     */
    fun townAt(wilayaId: Int, latitude: Double, longitude: Double, language: String): String? {
        val outlined = outlines.firstOrNull { outline ->
            outline.wilayaId == wilayaId && outline.polygons.any { polygonContains(it, latitude, longitude) }
        }
        if (outlined != null) return localized(outlined.nameEn, outlined.nameAr, language)
        val nearest = nodes
            .filter { it.wilayaId == wilayaId }
            .map { it to distanceKm(latitude, longitude, it.latitude, it.longitude) }
            .filter { (node, km) -> km <= (radiiKm[node.kind] ?: 0.0) }
            .minByOrNull { it.second }
            ?.first ?: return null
        return localized(nearest.nameEn, nearest.nameAr, language)
    }

    private fun localized(nameEn: String, nameAr: String, language: String): String? {
        val preferred = if (language == "ar") nameAr else nameEn
        val other = if (language == "ar") nameEn else nameAr
        return preferred.ifBlank { other }.ifBlank { null }
    }
}

/**
 * A place name reduced for matching: trimmed, without the "Wilayat " / "ولاية " prefix, in lower
 * case with single spaces.
 */
internal fun normalizePlace(text: String): String {
    val trimmed = text.trim()
    val withoutPrefix = when {
        trimmed.startsWith("Wilayat ", ignoreCase = true) -> trimmed.drop(8)
        trimmed.startsWith("ولاية ") -> trimmed.drop(6)
        else -> trimmed
    }
    return withoutPrefix.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
}

/** Even-odd test over the polygon's rings, so a hole's inside counts as outside. */
private fun polygonContains(rings: List<List<GeoPoint>>, latitude: Double, longitude: Double): Boolean {
    var inside = false
    for (ring in rings) {
        var j = ring.size - 1
        for (i in ring.indices) {
            val a = ring[i]
            val b = ring[j]
            if ((a.latitude > latitude) != (b.latitude > latitude) &&
                longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude
            ) {
                inside = !inside
            }
            j = i
        }
    }
    return inside
}

/** Great-circle distance in km. */
private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
    return 2 * 6371.0 * Math.asin(Math.sqrt(h))
}
