/*
 * Renders a MapLibre map in Compose and ties its lifetime to the caller's AppMapState. A custom
 * runtime is built only when a resource provider or request interceptor is set, and it is closed
 * when it changes or leaves composition. The map state is created on that runtime or on the
 * library default, attached to AppMapState while it lives, and watched by MapLoadObserver to
 * report style loading. Options are turned into UI options and an ornament overlay before
 * MaplibreMap draws.
 */
package io.galderia.kmp

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.maplibre.compose.map.MapRuntime
import org.maplibre.compose.map.MapRuntimeOptions
import org.maplibre.compose.map.MapState
import org.maplibre.compose.map.MapUiOptions
import org.maplibre.compose.map.MaplibreMap
import org.maplibre.compose.map.StyleLoadState
import org.maplibre.compose.map.createMapRuntime
import org.maplibre.compose.map.rememberMapState
import org.maplibre.compose.overlay.MapOverlay
import org.maplibre.compose.overlay.include

/**
 * The cross-platform map, wrapping the underlying `MaplibreMap`.
 *
 * [content] is handed to the map state. Empty maps can omit it.
 */
@Composable
public fun AppMap(
    state: AppMapState,
    modifier: Modifier = Modifier,
    style: MapStyle? = MapStyles.Demo,
    options: AppMapOptions = AppMapOptions(),
    viewportInsets: PaddingValues = PaddingValues(0.dp),
    onLoaded: () -> Unit = {},
    onLoadFailed: (String) -> Unit = {},
    content: @Composable () -> Unit = {},
) {
    val hasRuntimeHooks = options.resourceProvider != null || options.requestInterceptor != null
    // Keyed on the hook instances, so passing a new provider or interceptor object builds a fresh
    // runtime; with neither hook set the result is null.
    val runtime: MapRuntime? = remember(
        hasRuntimeHooks,
        options.resourceProvider,
        options.requestInterceptor,
    ) {
        if (!hasRuntimeHooks) {
            null
        } else {
            createMapRuntime(MapRuntimeOptions.standard) {
                setResourceProvider(options.resourceProvider)
                setRequestInterceptor(options.requestInterceptor)
            }
        }
    }
    // When the runtime key changes, the old runtime is closed before the new effect runs; a null
    // runtime has nothing to close.
    DisposableEffect(runtime) {
        onDispose { runtime?.close() }
    }

    val requestedStyle = style?.toBaseStyle()
    // Without a custom runtime, fall back to the library's default runtime.
    val mapState = if (runtime == null) {
        rememberMapState(
            baseStyle = requestedStyle,
            initialCameraPosition = state.initialCameraPosition,
            content = content,
        )
    } else {
        rememberMapState(
            runtime = runtime,
            baseStyle = requestedStyle,
            initialCameraPosition = state.initialCameraPosition,
            content = content,
        )
    }
    // If mapState changes, the old one is detached before the new one is attached, so AppMapState
    // never holds two at once.
    DisposableEffect(mapState) {
        state.attach(mapState)
        onDispose { state.detach(mapState) }
    }
    // Runs after every successful recomposition, so the resolver follows the latest options
    // without keying.
    SideEffect {
        mapState.missingImageResolver = options.missingImageResolver
    }
    MapLoadObserver(mapState = mapState, onLoaded = onLoaded, onLoadFailed = onLoadFailed)

    // Rebuilt only when options is unequal to the previous value; with input disabled the base is
    // none, so user input is turned off, while loadColor is always applied.
    val uiOptions = remember(options) {
        val inputBase = if (options.inputEnabled) MapUiOptions.standard else MapUiOptions.none
        MapUiOptions(inputBase) {
            loadColor = options.loadColor
        }
    }

    MaplibreMap(
        modifier = modifier,
        state = mapState,
        viewportInsets = viewportInsets,
        cameraConstraints = options.cameraConstraints,
        renderOptions = options.renderOptions,
        interactions = options.interactions,
        uiOptions = uiOptions,
        overlay = { include(options.ornaments.toOverlay()) }
    )
}

@Composable
private fun MapLoadObserver(
    mapState: MapState,
    onLoaded: () -> Unit,
    onLoadFailed: (String) -> Unit,
) {
    val loadState = mapState.style.loadState
    // The effect calls the newest callbacks without restarting when the caller passes new lambdas.
    val currentOnLoaded by rememberUpdatedState(onLoaded)
    val currentOnLoadFailed by rememberUpdatedState(onLoadFailed)
    // Restarts only when the load state changes, so each entry into Ready or Failed fires its
    // callback once; other states do nothing.
    LaunchedEffect(loadState) {
        when (loadState) {
            StyleLoadState.Ready -> currentOnLoaded()
            is StyleLoadState.Failed -> currentOnLoadFailed(loadState.reason)
            else -> Unit
        }
    }
}

internal fun MapOrnaments.toOverlay(): MapOverlay = when (this) {
    MapOrnaments.All -> MapOverlay.default
    MapOrnaments.Attribution -> MapOverlay.attributionOnly
    MapOrnaments.None -> MapOverlay.none
}
