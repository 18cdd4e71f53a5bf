/*
 * Parses a JSON string into an OmanTownCatalog of town point nodes and settlement outline
 * polygons, and rejects anything that departs from one fixed schema. fromJson checks the top-level
 * field set, version 1, and that radii_km matches the built-in radius table exactly. It then maps
 * and validates each node and outline. Outline geometry passes through outlinePolygons and
 * toPolygon, which turn GeoJSON coordinates into nested GeoPoint lists. Any violation throws from
 * require or from an org.json getter, so no partial catalog is ever returned.
 */
package om.tikram.app.flow

import org.json.JSONArray
import org.json.JSONObject

object OmanTownCatalogLoader {
    const val ASSET_NAME = "oman_places.json"

    /**
     * The asset must repeat these exact values, and the map's keys also serve as the set of
     * allowed kinds for nodes and outlines.
     */
    private val expectedRadii = mapOf("city" to 8.0, "town" to 4.0, "village" to 1.5, "hamlet" to 0.75, "suburb" to 1.5, "quarter" to 1.5, "neighbourhood" to 1.5)

    fun fromJson(json: String): OmanTownCatalog {
        val root = JSONObject(json)
        // Key sets are compared for equality, so an extra field fails just like a missing one.
        require(keys(root) == setOf("version", "nodes", "outlines", "radii_km")) { "Unexpected Oman places fields" }
        require(root.getInt("version") == 1) { "Unsupported Oman places version" }
        val radii = root.getJSONObject("radii_km")
        require(keys(radii) == expectedRadii.keys) { "Unexpected town search radii" }
        // This uses exact double equality, so a city radius of 7.99 in the asset is rejected.
        expectedRadii.forEach { (kind, radius) -> require(radii.getDouble(kind) == radius) { "Unexpected radius for $kind" } }

        val nodes = root.getJSONArray("nodes").objects().map { node ->
            require(keys(node) == setOf("osm_id", "kind", "name_en", "name_ar", "wilaya_id", "latitude", "longitude"))
            TownNode(node.getLong("osm_id"), node.getString("kind"), node.getString("name_en"), node.getString("name_ar"), node.getInt("wilaya_id"), node.getDouble("latitude"), node.getDouble("longitude")).also { town ->
                require(town.osmId > 0 && town.kind in expectedRadii && town.wilayaId > 0)
                require(town.nameEn == town.nameEn.trim() && town.nameAr == town.nameAr.trim())
                // One language name may be blank, but not both.
                require(town.nameEn.isNotBlank() || town.nameAr.isNotBlank())
                require(town.latitude.isFinite() && town.latitude in -90.0..90.0 && town.longitude.isFinite() && town.longitude in -180.0..180.0)
            }
        }

        val outlines = root.getJSONArray("outlines").objects().map { outline ->
            require(keys(outline) == setOf("osm_id", "osm_type", "kind", "name_en", "name_ar", "wilaya_id", "geometry"))
            val osmId = outline.getLong("osm_id")
            val osmType = outline.getString("osm_type")
            val kind = outline.getString("kind")
            val nameEn = outline.getString("name_en")
            val nameAr = outline.getString("name_ar")
            val wilayaId = outline.getInt("wilaya_id")
            require(osmId > 0 && osmType in listOf("relation", "way") && kind in expectedRadii && wilayaId > 0)
            require(nameEn == nameEn.trim() && nameAr == nameAr.trim())
            require(nameEn.isNotBlank() || nameAr.isNotBlank())
            val polygons = outline.outlinePolygons()
            require(polygons.isNotEmpty())
            TownOutline(osmId, osmType, kind, nameEn, nameAr, wilayaId, polygons)
        }
        // Node ids must be unique on their own.
        require(nodes.map { it.osmId }.distinct().size == nodes.size) { "Duplicate town node" }
        // Outlines are unique by type and id together, so a way and a relation may share an
        // osm_id.
        require(outlines.map { it.osmType to it.osmId }.distinct().size == outlines.size) { "Duplicate settlement outline" }
        return OmanTownCatalog(nodes, outlines, expectedRadii)
    }

    private fun keys(value: JSONObject): Set<String> = buildSet {
        val iterator = value.keys()
        while (iterator.hasNext()) add(iterator.next())
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    /**
     * Results nest as polygons, then rings, then points, and a Polygon yields a one-element list.
     */
    private fun JSONObject.outlinePolygons(): List<List<List<GeoPoint>>> {
        val geometry = getJSONObject("geometry")
        return when (geometry.getString("type")) {
            "Polygon" -> listOf(geometry.getJSONArray("coordinates").toPolygon())
            "MultiPolygon" -> {
                val coordinates = geometry.getJSONArray("coordinates")
                (0 until coordinates.length()).map { coordinates.getJSONArray(it).toPolygon() }
            }
            else -> throw IllegalArgumentException("Unsupported outline geometry")
        }
    }

    private fun JSONArray.toPolygon(): List<List<GeoPoint>> {
        // A MultiPolygon with no members passes here but fails the isNotEmpty check in fromJson.
        require(length() > 0)
        return (0 until length()).map { ringIndex ->
            val ring = getJSONArray(ringIndex)
            // Four positions is the least a closed triangle needs: three corners plus the repeated
            // first point.
            require(ring.length() >= 4)
            (0 until ring.length()).map { pointIndex ->
                val coordinate = ring.getJSONArray(pointIndex)
                require(coordinate.length() == 2)
                // GeoJSON positions are [longitude, latitude]
                val longitude = coordinate.getDouble(0)
                val latitude = coordinate.getDouble(1)
                require(longitude.isFinite() && longitude in -180.0..180.0 && latitude.isFinite() && latitude in -90.0..90.0)
                // Arguments go in longitude, latitude order, as read from the position.
                GeoPoint(longitude, latitude)
            }.also { points -> require(points.first() == points.last() && points.dropLast(1).distinct().size >= 3) } // closed ring with at least three distinct corners
        }
    }
}
