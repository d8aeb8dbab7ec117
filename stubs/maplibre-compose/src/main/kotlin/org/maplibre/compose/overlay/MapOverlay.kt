// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.overlay

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable

/** The ornaments drawn over the map, shown by the stand-in as plain text labels. */
public class MapOverlay private constructor(internal val ornaments: List<String>) {
    public companion object {
        public val default: MapOverlay = MapOverlay(listOf("Compass", "Scale bar", "Attribution"))
        public val attributionOnly: MapOverlay = MapOverlay(listOf("Attribution"))
        public val none: MapOverlay = MapOverlay(emptyList())
    }
}

/** Draws [overlay]'s ornaments inside a map's overlay. */
@Composable
public fun include(overlay: MapOverlay) {
    Column { overlay.ornaments.forEach { BasicText(it) } }
}
