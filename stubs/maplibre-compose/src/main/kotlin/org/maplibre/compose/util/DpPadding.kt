// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.util

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Padding around the map viewport, in dp. */
public data class DpPadding(val left: Dp, val top: Dp, val right: Dp, val bottom: Dp) {
    public companion object {
        public val Zero: DpPadding = DpPadding(0.dp, 0.dp, 0.dp, 0.dp)
    }
}
