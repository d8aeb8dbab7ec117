// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.sources

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.maplibre.spatialk.geojson.GeoJsonObject

/** The data of a GeoJSON source. */
public sealed interface GeoJsonData {
    public data class Features(val geoJson: GeoJsonObject) : GeoJsonData
}

/** Options of a GeoJSON source. */
public class GeoJsonOptions private constructor() {
    /** Changes applied to a source's options; the stand-in's options have nothing to set. */
    public class Builder internal constructor()

    public companion object {
        public val standard: GeoJsonOptions = GeoJsonOptions()
    }
}

/** A GeoJSON source holding its [data]; the stand-in draws none of it. */
public class GeoJsonSource internal constructor(public val data: GeoJsonData, public val options: GeoJsonOptions)

@Composable
public fun rememberGeoJsonSource(
    data: GeoJsonData,
    options: GeoJsonOptions? = GeoJsonOptions.standard,
    block: (GeoJsonOptions.Builder.() -> Unit)? = null,
): GeoJsonSource = remember(data, options) { GeoJsonSource(data, options ?: GeoJsonOptions.standard) }

/** The zoom range over which a custom vector source has tiles. */
public data class CustomVectorTileSourceOptions(val minZoom: Int, val maxZoom: Int) {
    public class Builder internal constructor(base: CustomVectorTileSourceOptions) {
        public var minZoom: Int = base.minZoom
        public var maxZoom: Int = base.maxZoom
    }

    public companion object {
        public val standard: CustomVectorTileSourceOptions = CustomVectorTileSourceOptions(0, 22)
    }
}

/** Options built on [base] (or the standard ones) with [block]'s changes. */
public fun CustomVectorTileSourceOptions(
    base: CustomVectorTileSourceOptions?,
    block: CustomVectorTileSourceOptions.Builder.() -> Unit,
): CustomVectorTileSourceOptions {
    val builder = CustomVectorTileSourceOptions.Builder(base ?: CustomVectorTileSourceOptions.standard).apply(block)
    return CustomVectorTileSourceOptions(builder.minZoom, builder.maxZoom)
}

/** The zoom, column and row of a tile. */
public data class TileCoordinate(val zoomLevel: Int, val x: Long, val y: Long)

/** Serves the encoded vector tile at a coordinate. */
public interface VectorTileProvider {
    public suspend fun loadTile(coordinate: TileCoordinate): ByteArray
}

/** A vector source whose tiles come from [provider]. */
public class CustomVectorTileSource internal constructor(
    public val options: CustomVectorTileSourceOptions,
    public val provider: VectorTileProvider,
)

@Composable
public fun rememberCustomVectorTileSource(
    options: CustomVectorTileSourceOptions,
    provider: VectorTileProvider,
): CustomVectorTileSource = remember(options, provider) { CustomVectorTileSource(options, provider) }
