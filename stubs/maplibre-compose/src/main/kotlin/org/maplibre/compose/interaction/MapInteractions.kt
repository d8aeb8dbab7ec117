// A stand-in for MapLibre Compose (org.maplibre.compose), which no registry serves for the desktop JVM.
package org.maplibre.compose.interaction

/** Gesture settings handed to the map; the stand-in takes its gestures from MapUiOptions. */
public class MapInteractions private constructor() {
    public companion object {
        public val standard: MapInteractions = MapInteractions()
    }
}
