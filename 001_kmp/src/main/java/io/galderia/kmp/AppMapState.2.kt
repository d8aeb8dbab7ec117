package io.galderia.kmp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.spatialk.geojson.BoundingBox
import org.maplibre.spatialk.geojson.Position

/**
 * Creates and remembers an [AppMapState] with the initial position, zoom, bearing, and tilt.
 *
 * @param position Initial [MapPosition] for the center of the map.
 * @param zoom Initial zoom level.
 * @param bearing Initial bearing in degrees.
 * @param tilt Initial tilt in degrees.
 * @return Remembered [AppMapState].
 */
@Composable
fun rememberAppMapState(
    position: MapPosition,
    zoom: Double = MapDefaults.Zoom,
    bearing: Double = MapDefaults.Bearing,
    tilt: Double = MapDefaults.Tilt,
): AppMapState {
    val initial = remember(position, zoom, bearing, tilt) {
        // toPosition passes longitude before latitude, the order spatialk's Position expects.
        CameraPosition(position.toPosition(), zoom, bearing, tilt)
    }
    // Keyed on initial, so changing any of position, zoom, bearing or tilt builds a fresh
    // AppMapState and drops the old one; with unchanged inputs the same state survives
    // recomposition.
    return remember(initial) {
        AppMapState(initial)
    }
}

/**
 * Converts a [MapPosition] to a [Position] from spatialk.
 *
 * @return Equivalent [Position].
 */
internal fun MapPosition.toPosition(): Position = Position(longitude, latitude)

/**
 * Converts a [Position] from spatialk to a [MapPosition].
 *
 * @return Equivalent [MapPosition].
 */
internal fun Position.toMapPosition(): MapPosition = MapPosition(longitude, latitude)

/**
 * Converts a [MapBounds] to a spatialk [BoundingBox].
 *
 * @return Equivalent [BoundingBox].
 */
internal fun MapBounds.toBoundingBox(): BoundingBox = BoundingBox(west, south, east, north)
