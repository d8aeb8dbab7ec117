// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.map

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpSize
import org.maplibre.compose.desktop.LocalMapPresentationHost
import org.maplibre.compose.interaction.MapInteractions

/** Limits on the camera; the stand-in sets none. */
public class CameraConstraints private constructor() {
    public companion object {
        public val standard: CameraConstraints = CameraConstraints()
    }
}

/** How the map renders; the stand-in draws no tiles. */
public class RenderOptions private constructor() {
    public companion object {
        public val standard: RenderOptions = RenderOptions()
    }
}

/** Supplies an image that the style names but does not hold. */
public fun interface MissingImageResolver {
    public fun resolve(imageId: String): ImageBitmap?
}

/** The map's own UI: whether drags move the camera, and the colour shown until the style is ready. */
public class MapUiOptions private constructor(public val gesturesEnabled: Boolean, public val loadColor: Color) {
    public class Builder internal constructor(base: MapUiOptions) {
        internal val gesturesEnabled: Boolean = base.gesturesEnabled
        public var loadColor: Color = base.loadColor
    }

    public companion object {
        public val standard: MapUiOptions = MapUiOptions(gesturesEnabled = true, loadColor = Color.Transparent)
        public val none: MapUiOptions = MapUiOptions(gesturesEnabled = false, loadColor = Color.Transparent)

        internal fun of(builder: Builder) = MapUiOptions(builder.gesturesEnabled, builder.loadColor)
    }
}

public fun MapUiOptions(base: MapUiOptions, block: MapUiOptions.Builder.() -> Unit): MapUiOptions =
    MapUiOptions.of(MapUiOptions.Builder(base).apply(block))

/**
 * The map. It needs the presentation host of ProvideMapPresentationHost, shows the load colour
 * until the style is ready, then [state]'s content, and [overlay] inside [viewportInsets].
 */
@Composable
public fun MaplibreMap(
    modifier: Modifier,
    state: MapState,
    viewportInsets: PaddingValues,
    cameraConstraints: CameraConstraints,
    renderOptions: RenderOptions,
    interactions: MapInteractions,
    uiOptions: MapUiOptions,
    overlay: @Composable () -> Unit,
) {
    checkNotNull(LocalMapPresentationHost.current) {
        "MaplibreMap needs a map presentation host: compose it inside ProvideMapPresentationHost"
    }
    val density = LocalDensity.current
    // The drag pan is the only gesture this stub handles, unlike MapLibre maps, which also zoom on
    // pinch and scroll; cameraConstraints, renderOptions and interactions are never read here.
    val drag = if (!uiOptions.gesturesEnabled) Modifier else Modifier.pointerInput(state) {
        detectDragGestures { change, amount ->
            change.consume()
            state.panBy(amount.x.toDp().value, amount.y.toDp().value)
        }
    }
    Box(modifier.onSizeChanged { state.size = with(density) { DpSize(it.width.toDp(), it.height.toDp()) } }.then(drag)) {
        if (state.style.loadState != StyleLoadState.Ready) {
            Box(Modifier.matchParentSize().background(uiOptions.loadColor))
        }
        state.content()
        Box(Modifier.padding(viewportInsets)) { overlay() }
    }
}
