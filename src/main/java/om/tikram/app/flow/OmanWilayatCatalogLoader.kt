/*
 * Verifies and parses a bundled GeoJSON layer of Oman wilayat into an OmanWilayatCatalog.
 * loadPinned checks the raw bytes against a pinned SHA-256 digest and decodes them as strict
 * UTF-8. It then hands the text to fromGeoJson and checks feature and identity-basis counts on the
 * result. fromGeoJson checks the collection shape and the uniqueness of ids and names, while the
 * private JSONArray extensions walk features, polygons and rings, rejecting any field or
 * coordinate outside the expected schema. Every check throws IllegalArgumentException through
 * require (or a JSON or decoding exception), so a bad asset never yields a partial catalog.
 */
package om.tikram.app.flow

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pinned NCSI wilayat identity plus geometry from an explicitly named OSM snapshot.
 * The register supplies the durable `wilaya_id`.
 */
object OmanWilayatCatalogLoader {
    /**
     * loadPinned compares the asset's lowercase hex digest to this value, so any change to the
     * asset bytes needs this constant changed with it.
     */
    const val PINNED_SHA256 =
        "f1b98829e3bb08a364a023b6a996e0523126abba4d6e62c5ccd0af6fac4f8f7a"
    const val OSM_SOURCE_URL = "https://download.geofabrik.de/asia/gcc-states-261009.osm.pbf"
    const val OSM_PBF_SHA256 =
        "bd4e70a7b6ffb8313a963bf52313e8e80e065288c65454b7f81efeafac8a29d3"
    const val OSM_DATA_TIMESTAMP = "2026-10-09T20:21:04Z"
    const val OFFICIAL_NAME_SOURCE =
        "Oman NCSI wilayat register reconciled to OSM names (Tikram #1772 c121975; AS182 c121988)"
    const val ASSET_NAME = "oman_wilayats_63.geojson"
    // Optional chip labels keyed by NCSI wilaya_id.
    private val chipCodesByWilayaId = mapOf(
        101 to "Muscat", 102 to "Muttrah", 103 to "Al Amerat", 104 to "Bawshar",
        105 to "Seeb", 106 to "Qurayyat",
        201 to "Salalah", 401 to "Al Buraimi",
        501 to "Nizwa", 601 to "Sohar", 701 to "Rustaq", 705 to "Barka",
        801 to "Sur", 1001 to "Ibri",
    )

    /**
     * Returns null for any id without a label: 201 gives "Salalah", but 202 gives null.
     */
    internal fun chipCodeFor(wilayaId: Int): String? = chipCodesByWilayaId[wilayaId]

    fun loadPinned(bytes: ByteArray): OmanWilayatCatalog {
        // The hash runs before decoding, so the pin covers the exact bytes, including encoding and
        // whitespace.
        require(sha256(bytes) == PINNED_SHA256) { "Wilayat asset does not match its reviewed pin" }
        // REPORT makes decode throw on malformed or unmappable input instead of inserting
        // replacement characters, so a corrupted Arabic name fails the load rather than passing
        // silently.
        val strictUtf8 = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val catalog = fromGeoJson(strictUtf8.decode(ByteBuffer.wrap(bytes)).toString())
        // The basis counts 58 + 4 + 1 add up to 63, so together with this total they fix exactly
        // how many features use each identity basis.
        require(catalog.features.size == 63) { "Pinned Oman wilayat layer must contain 63 features" }
        require(catalog.features.count { it.identityBasis == "name_ar" } == 58) {
            "Unexpected exact Arabic identity count"
        }
        require(catalog.features.count { it.identityBasis == "name_ar_spelling" } == 4) {
            "Unexpected Arabic spelling identity count"
        }
        require(catalog.features.count { it.identityBasis == "elimination" } == 1) {
            "Unexpected elimination identity count"
        }
        return catalog
    }

    internal fun fromGeoJson(json: String): OmanWilayatCatalog {
        val collection = JSONObject(json)
        // Exact key-set equality rejects both missing members and extra top-level members such as
        // bbox.
        require(collection.keys().asSequence().toSet() == setOf("type", "features")) {
            "Unexpected GeoJSON collection fields"
        }
        require(collection.getString("type") == "FeatureCollection") {
            "Expected a GeoJSON FeatureCollection"
        }
        val wilayats = collection.getJSONArray("features").toWilayatFeatures()
        require(wilayats.isNotEmpty()) { "Wilayat layer is empty" }
        // Each uniqueness check compares the distinct count with the list size, so two features
        // sharing any one of these values fail the whole load.
        require(wilayats.map { it.wilayaId }.distinct().size == wilayats.size) {
            "Duplicate wilaya_id"
        }
        require(wilayats.map { it.osmId }.distinct().size == wilayats.size) {
            "Duplicate OSM relation ID"
        }
        require(wilayats.map { it.nameEn }.distinct().size == wilayats.size) {
            "Duplicate English wilayat name"
        }
        require(wilayats.map { it.nameAr }.distinct().size == wilayats.size) {
            "Duplicate Arabic wilayat name"
        }
        return OmanWilayatCatalog(wilayats)
    }

    /**
     * Masking with 0xff maps negative Kotlin bytes to 0..255 before formatting, so -1 prints as
     * "ff" and every byte gives exactly two hex digits.
     */
    internal fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }

    private fun JSONArray.toWilayatFeatures(): List<OmanWilayat> = buildList(length()) {
        for (index in 0 until length()) {
            val feature = getJSONObject(index)
            require(feature.getString("type") == "Feature") { "Expected a GeoJSON Feature" }
            val properties = feature.getJSONObject("properties")
            // The exact set equality means both a missing property and an extra property are
            // rejected.
            require(
                properties.keys().asSequence().toSet() == setOf(
                    "wilaya_id",
                    "governorate_id",
                    "name_en",
                    "name_ar",
                    "osm_id",
                    "identity_basis",
                ),
            ) { "Unexpected wilayat properties" }
            val wilayaId = properties.getInt("wilaya_id")
            val governorateId = properties.getInt("governorate_id")
            val osmId = properties.getLong("osm_id")
            val nameEn = properties.getString("name_en")
            val nameAr = properties.getString("name_ar")
            val identityBasis = properties.getString("identity_basis")
            // `1 until 12` accepts governorate ids 1 through 11, so 12 is rejected.
            require(wilayaId > 0 && governorateId in 1 until 12 && osmId > 0) {
                "Invalid wilayat identity"
            }
            require(identityBasis in setOf("name_ar", "name_ar_spelling", "elimination")) {
                "Unknown NCSI identity basis"
            }
            require(
                nameEn.isNotBlank() && nameEn == nameEn.trim() &&
                    nameAr.isNotBlank() && nameAr == nameAr.trim(),
            ) { "Wilayat labels must be nonblank and trimmed" }
            val geometry = feature.getJSONObject("geometry")
            // A Polygon is wrapped in a one-element list, so both geometry types share one shape:
            // a list of polygons, each a list of rings.
            val parts = when (geometry.getString("type")) {
                "Polygon" -> listOf(geometry.getJSONArray("coordinates").toPolygon())
                "MultiPolygon" -> {
                    val polygons = geometry.getJSONArray("coordinates")
                    List(polygons.length()) { polygons.getJSONArray(it).toPolygon() }
                }
                else -> throw IllegalArgumentException("Unsupported wilayat geometry")
            }
            require(parts.isNotEmpty()) { "Wilayat geometry has no polygon parts" }
            // Flattening across every polygon and ring means the bounding box below takes in all
            // rings of the feature, not only the first ring of each polygon.
            val points = parts.flatten().flatten()
            require(points.isNotEmpty()) { "Wilayat geometry has no rings" }
            add(
                OmanWilayat(
                    wilayaId = wilayaId,
                    governorateId = governorateId,
                    osmId = osmId,
                    nameEn = nameEn,
                    nameAr = nameAr,
                    identityBasis = identityBasis,
                    polygons = parts,
                    minLongitude = points.minOf { it.longitude },
                    maxLongitude = points.maxOf { it.longitude },
                    minLatitude = points.minOf { it.latitude },
                    maxLatitude = points.maxOf { it.latitude },
                ),
            )
        }
    }

    private fun JSONArray.toPolygon(): List<List<GeoPoint>> {
        require(length() > 0) { "Polygon has no outer ring" }
        // The first ring of each polygon is its outer boundary under GeoJSON; any later rings are
        // holes, and they are kept in order.
        return List(length()) { getJSONArray(it).toRing() }
    }

    private fun JSONArray.toRing(): List<GeoPoint> {
        // Four positions is the smallest closed ring: three vertices plus the repeated first one.
        require(length() >= 4) { "GeoJSON ring is too short" }
        val points = buildList(length()) {
            for (index in 0 until length()) {
                val coordinate = getJSONArray(index)
                // Exactly two numbers are required, so positions that carry a third value such as
                // altitude are rejected.
                require(coordinate.length() == 2) { "Expected two-dimensional WGS84 coordinates" }
                val longitude = coordinate.getDouble(0)
                val latitude = coordinate.getDouble(1)
                require(longitude in -180.0..180.0 && latitude in -90.0..90.0) {
                    "Invalid WGS84 coordinate"
                }
                add(GeoPoint(longitude, latitude))
            }
        }
        // Closure is checked with ==, so the last position must equal the first.
        require(points.first() == points.last()) { "GeoJSON rings must be closed" }
        // dropLast removes the closing repeat before counting. For example, the ring [A, B, A, A]
        // passes the length and closure checks but leaves [A, B, A], which has only 2 distinct
        // points and is rejected.
        require(points.dropLast(1).distinct().size >= 3) {
            "GeoJSON ring has fewer than three distinct vertices"
        }
        return points
    }
}
