package io.galderia.kmp

import org.maplibre.spatialk.geojson.GeoJsonObject

/**
 * Utility object for parsing GeoJSON strings into spatialk [GeoJsonObject] instances.
 */
object MapGeoJson {
    /**
     * Parses a GeoJSON string into a [GeoJsonObject].
     *
     * @param json GeoJSON string to parse.
     * @return Parsed [GeoJsonObject].
     */
    fun parse(json: String): GeoJsonObject = GeoJsonObject.fromJson(json)
}
