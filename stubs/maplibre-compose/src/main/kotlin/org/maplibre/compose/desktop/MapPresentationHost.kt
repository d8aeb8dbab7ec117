// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import java.awt.Window

/** The AWT window that maps are presented in; MaplibreMap needs one. */
public class MapPresentationHost internal constructor(public val window: Window)

/** The presentation host that MaplibreMap uses, null outside [ProvideMapPresentationHost]. */
public val LocalMapPresentationHost = staticCompositionLocalOf<MapPresentationHost?> { null }

@Composable
public fun rememberAwtComposeMapPresentationHost(window: Window): MapPresentationHost =
    remember(window) { MapPresentationHost(window) }

@Composable
public fun ProvideMapPresentationHost(host: MapPresentationHost, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalMapPresentationHost provides host, content = content)
}
