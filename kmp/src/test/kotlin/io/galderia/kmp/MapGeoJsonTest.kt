/*
 * Tests rememberGeoJson, rememberGeoJsonSource and MapGeoJson bounds. The loader reads once per
 * key and reports Loaded, a parse failure or a thrown read. The source follows the loaded state,
 * and bounds take the extremes of every geometry kind.
 */
package io.galderia.kmp

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.compose.sources.GeoJsonData
import org.maplibre.compose.sources.GeoJsonSource

@OptIn(ExperimentalTestApi::class)
class MapGeoJsonTest {
    @Test
    fun geoJsonLoadsOnceAKeyAndFeedsASource() = runComposeUiTest {
        // Key 1 parses. Key 2 is JSON with an unknown type, so it fails at parsing. Key 3 has no
        // text, so the read throws.
        val texts = mapOf(1 to """{"type": "LineString", "coordinates": [[1, 2], [3, -4]]}""", 2 to """{"type": "Nothing"}""")
        var key by mutableStateOf(1)
        var reads = 0
        var state: MapGeoJsonState = MapGeoJsonState.Loading
        var source: GeoJsonSource? = null
        setContent {
            state = rememberGeoJson(key) { reads++; texts[key] ?: throw IllegalStateException("unreadable") }
            source = rememberGeoJsonSource(state)
        }
        waitUntil { state is MapGeoJsonState.Loaded }
        val loaded = state as MapGeoJsonState.Loaded
        // MapBounds is west, south, east, north: the points [1, 2] and [3, -4] give 1, -4, 3, 2.
        assertEquals(MapBounds(1.0, -4.0, 3.0, 2.0), loaded.bounds)
        assertEquals(GeoJsonData.Features(loaded.geoJson), source!!.data)
        // One read for key 1, despite the recompositions.
        assertEquals(1, reads)
        key = 2
        waitUntil { state is MapGeoJsonState.Failed }
        // A failed state gives no source.
        assertNull(source)
        key = 3
        waitUntil { (state as? MapGeoJsonState.Failed)?.message == "unreadable" }
        assertTrue((state as MapGeoJsonState.Failed).cause is IllegalStateException)
        // Keys 1, 2 and 3 are each read once.
        assertEquals(3, reads)
    }

    @Test
    fun boundsCoverEveryGeometryKind() {
        val geometries = listOf(
            """{"type": "Point", "coordinates": [0, 0]}""",
            """{"type": "MultiPoint", "coordinates": [[-1, 0]]}""",
            """{"type": "Polygon", "coordinates": [[[0, 0], [0, 2], [1, 0], [0, 0]]]}""",
            """{"type": "MultiLineString", "coordinates": [[[0, 0], [0, -3]]]}""",
            """{"type": "MultiPolygon", "coordinates": [[[[0, 0], [4, 0], [0, 1], [0, 0]]]]}""",
            """{"type": "GeometryCollection", "geometries": [{"type": "LineString", "coordinates": [[0, 0], [0, 5]]}]}""",
        )
        val features = (geometries.map { """{"type": "Feature", "geometry": $it, "properties": null}""" } +
            """{"type": "Feature", "geometry": null, "properties": null}""").joinToString()
        val collection = MapGeoJson.parse("""{"type": "FeatureCollection", "features": [$features]}""")
        // Each extreme comes from a different kind: MultiPoint gives west -1, MultiLineString
        // south -3, MultiPolygon east 4 and the nested LineString north 5. The feature with a null
        // geometry is skipped.
        assertEquals(MapBounds(-1.0, -3.0, 4.0, 5.0), collection.bounds())
        // An empty collection has no bounds at all: null, not a zero box.
        assertNull(MapGeoJson.parse("""{"type": "FeatureCollection", "features": []}""").bounds())
    }
}
