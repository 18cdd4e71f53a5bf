package om.tikram.app.feature.places

/**
 * Which style a MapLibre surface draws ([MapTiles.style]): the built-in OpenStreetMap raster
 * style, or a vector style fetched from an `https://` URL.
 */
sealed interface MapStyle {

    /** OpenStreetMap's standard raster tiles, as an inline style document. */
    data object Osm : MapStyle {
        /** The style JSON handed to `Style.Builder().fromJson`. */
        val json: String = """
            {
              "version": 8,
              "sources": {
                "osm": {
                  "type": "raster",
                  "tiles": ["https://tile.openstreetmap.org/{z}/{x}/{y}.png"],
                  "tileSize": 256,
                  "maxzoom": 19
                }
              },
              "layers": [{ "id": "osm", "type": "raster", "source": "osm" }]
            }
        """.trimIndent()
    }

    /** A style document at [url]. */
    data class Url(val url: String) : MapStyle
}
