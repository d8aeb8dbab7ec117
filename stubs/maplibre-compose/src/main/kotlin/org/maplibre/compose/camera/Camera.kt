// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.camera

import org.maplibre.compose.util.DpPadding
import org.maplibre.spatialk.geojson.Position

/** Where the camera looks: its [center] ([position]), zoom, bearing and pitch in degrees. */
public data class CameraPosition(
    val position: Position,
    val zoom: Double = 0.0,
    val bearing: Double = 0.0,
    val pitch: Double = 0.0,
    val padding: DpPadding = DpPadding.Zero,
) {
    val center: Position get() = position
}

/** The camera an animation moves to. */
public data class CameraUpdate(
    val position: Position,
    val zoom: Double,
    val bearing: Double,
    val pitch: Double,
    val padding: DpPadding,
)

/** How bounds are fitted: the camera's bearing and pitch, and the padding kept free around them. */
public data class CameraFit(val bearing: Double, val pitch: Double, val padding: DpPadding)

/** A camera move that takes [durationMillis]. */
public class CameraAnimation private constructor(public val durationMillis: Long) {
    public object Ease {
        public val Standard: CameraAnimation = CameraAnimation(300)
    }

    public object Fly {
        public val Standard: CameraAnimation = CameraAnimation(1000)
    }
}
