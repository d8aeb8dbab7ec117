/*
 * Represents a GeoJSON load as Loading, Loaded or Failed; Loaded computes its nullable bounds once
 * at construction, outside equality.
 */
package io.galderia.kmp

import org.maplibre.spatialk.geojson.GeoJsonObject

sealed interface MapGeoJsonState {
    data object Loading : MapGeoJsonState
    data class Loaded(val geoJson: GeoJsonObject) : MapGeoJsonState {
        val bounds: MapBounds? = geoJson.bounds()
    }
    data class Failed(val message: String, val cause: Throwable? = null) : MapGeoJsonState
}
