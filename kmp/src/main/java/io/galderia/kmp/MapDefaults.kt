package io.galderia.kmp

import androidx.compose.ui.unit.dp
import org.maplibre.compose.util.DpPadding

/**
 * Default values for map configuration parameters.
 */
object MapDefaults {
    /**
     * Default zoom level.
     */
    const val Zoom = 8.0

    /**
     * Default bearing in degrees.
     */
    const val Bearing = 0.0

    /**
     * Default tilt in degrees.
     */
    const val Tilt = 0.0

    /**
     * Default padding for fitting bounds.
     */
    val FitPadding = DpPadding(16.dp, 16.dp, 16.dp, 16.dp)
}
