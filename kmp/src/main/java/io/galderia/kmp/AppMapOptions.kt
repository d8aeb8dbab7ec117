package io.galderia.kmp

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import org.maplibre.compose.interaction.MapInteractions
import org.maplibre.compose.map.CameraConstraints
import org.maplibre.compose.map.MissingImageResolver
import org.maplibre.compose.map.RenderOptions
import org.maplibre.compose.resource.MapRequestInterceptor
import org.maplibre.compose.resource.MapResourceProvider

/** Optional MapLibre behavior for a map host: interactions, ornaments, camera, rendering and resources. */
@Immutable
public data class AppMapOptions(
    val interactions: MapInteractions = MapInteractions.standard,
    val inputEnabled: Boolean = true,
    val ornaments: MapOrnaments = MapOrnaments.Attribution,
    val cameraConstraints: CameraConstraints = CameraConstraints.standard,
    val renderOptions: RenderOptions = RenderOptions.standard,
    val loadColor: Color = Color.Transparent,
    val missingImageResolver: MissingImageResolver? = null,
    val resourceProvider: MapResourceProvider? = null,
    val requestInterceptor: MapRequestInterceptor? = null,
)
