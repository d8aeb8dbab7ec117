// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.interaction

/** Gesture settings handed to the map; the stand-in takes its gestures from MapUiOptions. */
public class MapInteractions private constructor() {
    public companion object {
        public val standard: MapInteractions = MapInteractions()
    }
}
