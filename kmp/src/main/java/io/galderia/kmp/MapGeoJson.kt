/*
 * Loads and parses GeoJSON text into a MapGeoJsonState, turns a loaded document into a map source,
 * and computes the bounding box of its coordinates. rememberGeoJson runs the suspend reader in a
 * coroutine tied to the key and reports Loading, then Loaded or Failed. Its result can be passed
 * to rememberGeoJsonSource, which yields a source only once the state is Loaded. bounds() relies
 * on the recursive forEachPosition walk to track the minimum and maximum longitude and latitude.
 */
package io.galderia.kmp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min
import org.maplibre.compose.sources.GeoJsonData
import org.maplibre.compose.sources.GeoJsonOptions
import org.maplibre.compose.sources.GeoJsonSource
import org.maplibre.compose.sources.rememberGeoJsonSource
import org.maplibre.spatialk.geojson.Feature
import org.maplibre.spatialk.geojson.FeatureCollection
import org.maplibre.spatialk.geojson.GeoJsonObject
import org.maplibre.spatialk.geojson.GeometryCollection
import org.maplibre.spatialk.geojson.LineString
import org.maplibre.spatialk.geojson.MultiLineString
import org.maplibre.spatialk.geojson.MultiPoint
import org.maplibre.spatialk.geojson.MultiPolygon
import org.maplibre.spatialk.geojson.Point
import org.maplibre.spatialk.geojson.Polygon
import org.maplibre.spatialk.geojson.Position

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

/** Loads GeoJSON text with [read] and parses it; reloads when [key] changes. */
@Composable
public fun rememberGeoJson(
  key: Any?,
  read: suspend () -> String,
): MapGeoJsonState {
  // Keying remember on key gives each new key a fresh Loading state, so a previous key's document
  // is not returned during the first composition after the key changes.
  val state = remember(key) { mutableStateOf<MapGeoJsonState>(MapGeoJsonState.Loading) }
  // The effect reads the latest read lambda through this, so passing a new lambda instance does
  // not restart loading; only a change of key does.
  val currentRead by rememberUpdatedState(read)
  LaunchedEffect(key) {
    state.value = MapGeoJsonState.Loading
    try {
      state.value = MapGeoJsonState.Loaded(MapGeoJson.parse(currentRead()))
    } catch (error: CancellationException) {
      // Cancellation happens when the key changes or the composable leaves composition, so it is
      // rethrown rather than being reported as a Failed state.
      throw error
    } catch (error: Throwable) {
      state.value = MapGeoJsonState.Failed(error.message ?: "Could not load GeoJSON", error)
    }
  }
  // Reading state.value here makes this composable recompose when the effect sets Loaded or
  // Failed.
  return state.value
}

/**
 * Source for one loaded document; null until loaded. Memoized on the document
 * so recompositions keep the same source while the state is unchanged.
 */
@Composable
public fun rememberGeoJsonSource(
  state: MapGeoJsonState,
  options: GeoJsonOptions? = GeoJsonOptions.standard,
  block: (GeoJsonOptions.Builder.() -> Unit)? = {},
): GeoJsonSource? {
  val loaded = state as? MapGeoJsonState.Loaded ?: return null
  // The data wrapper is rebuilt only when the Loaded state changes, which keeps the same source
  // across recompositions.
  val data = remember(loaded) { GeoJsonData.Features(loaded.geoJson) }
  return rememberGeoJsonSource(data, options, block)
}

/**
 * Bounding box of every position in [GeoJsonObject], or null when there are
 * none.
 */
public fun GeoJsonObject.bounds(): MapBounds? {
  // The infinite starting values are replaced by the first position, so one Point at (10, 20)
  // gives MapBounds(10, 20, 10, 20).
  var minLongitude = Double.POSITIVE_INFINITY
  var minLatitude = Double.POSITIVE_INFINITY
  var maxLongitude = Double.NEGATIVE_INFINITY
  var maxLatitude = Double.NEGATIVE_INFINITY
  var any = false
  forEachPosition(this) { position ->
    any = true
    minLongitude = min(minLongitude, position.longitude)
    maxLongitude = max(maxLongitude, position.longitude)
    minLatitude = min(minLatitude, position.latitude)
    maxLatitude = max(maxLatitude, position.latitude)
  }
  // Without any positions the infinite values would remain, so null is returned instead.
  return if (any) MapBounds(minLongitude, minLatitude, maxLongitude, maxLatitude) else null
}

/**
 * Polygon rings, including holes, are all visited; a Feature with a null geometry contributes
 * nothing.
 */
private fun forEachPosition(geo: GeoJsonObject, action: (Position) -> Unit) {
  when (geo) {
    is Feature<*, *> -> geo.geometry?.let { forEachPosition(it, action) }
    is FeatureCollection<*, *> -> geo.features.forEach { forEachPosition(it, action) }
    is Point -> action(geo.coordinates)
    is LineString -> geo.coordinates.forEach(action)
    is Polygon -> geo.coordinates.forEach { ring -> ring.forEach(action) }
    is MultiPoint -> geo.coordinates.forEach(action)
    is MultiLineString -> geo.coordinates.forEach { line -> line.forEach(action) }
    is MultiPolygon -> geo.coordinates.forEach { polygon -> polygon.forEach { ring -> ring.forEach(action) } }
    is GeometryCollection<*> -> geo.geometries.forEach { forEachPosition(it, action) }
  }
}
