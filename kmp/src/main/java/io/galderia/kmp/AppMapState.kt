package io.galderia.kmp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpOffset
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.maplibre.compose.camera.CameraAnimation
import org.maplibre.compose.camera.CameraFit
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraUpdate
import org.maplibre.compose.map.MapState
import org.maplibre.compose.util.DpPadding
import org.maplibre.spatialk.geojson.BoundingBox
import org.maplibre.spatialk.geojson.Position

/**
 * Map-agnostic camera/map API on top of MapLibre's MapState.
 */
@Stable
class AppMapState internal constructor(
    /** Camera position used before the map is mounted. */
    internal val initialCameraPosition: CameraPosition,
) {
    internal var mapState: MapState? by mutableStateOf(null)
        private set

    /**
     * Before attach this is initialCameraPosition; afterwards it follows the live camera.
     */
    val cameraPosition: CameraPosition get() = mapState?.cameraPosition ?: initialCameraPosition
    val position: MapPosition get() = cameraPosition.center.toMapPosition()
    val zoom: Double get() = cameraPosition.zoom
    val bearing: Double get() = cameraPosition.bearing
    val tilt: Double get() = cameraPosition.pitch // use tilt in app API
    val isMoving: Boolean get() = mapState?.isCameraMoving ?: false

    suspend fun awaitScreenOffsetOf(position: MapPosition): DpOffset {
        val map = awaitMap()
        return map.screenLocationFromPosition(position.toPosition())
    }

    /**
     * Screen offset of a map position.
     *
     * For a result that waits until the map is attached,
     * use [awaitScreenOffsetOf] instead.
     *
     * @return the screen offset, or null if the map is not ready yet.
     */
    fun screenOffsetOf(position: MapPosition): DpOffset? {
        val map = mapState ?: return null
        return map.screenLocationFromPosition(position.toPosition())
    }

    /**
     * Default zoom, bearing and tilt are read when the call is made, before awaitMap; called
     * before mount they come from initialCameraPosition, not the mounted map.
     */
    suspend fun animateTo(
        position: MapPosition,
        zoom: Double = this.zoom,
        bearing: Double = this.bearing,
        tilt: Double = this.tilt,
        padding: DpPadding = DpPadding.Zero,
        animation: CameraAnimation = CameraAnimation.Ease.Standard,
    ) {
        val map = awaitMap()
        map.animateCamera(
            cameraUpdate = CameraUpdate(
                position = position.toPosition(),
                zoom = zoom,
                bearing = bearing,
                pitch = tilt, // MapLibre still calls it pitch
                padding = padding,
            ),
            animation = animation,
        )
    }

    suspend fun jumpTo(
        position: MapPosition,
        zoom: Double = this.zoom,
        bearing: Double = this.bearing,
        tilt: Double = this.tilt,
        padding: DpPadding = DpPadding.Zero,
    ) {
        val map = awaitMap()
        map.cameraPosition = CameraPosition(
            position = position.toPosition(),
            zoom = zoom,
            bearing = bearing,
            pitch = tilt, // MapLibre still calls it pitch
            padding = padding,
        )
    }

    /**
     * Unlike animateTo, bearing and tilt default to 0 rather than the current camera, so fitting
     * resets rotation and tilt.
     */
    suspend fun fitBounds(
        bounds: MapBounds,
        padding: DpPadding = MapDefaults.FitPadding,
        bearing: Double = 0.0,
        tilt: Double = 0.0,
        animate: Boolean = true,
        animation: CameraAnimation = CameraAnimation.Fly.Standard,
    ) {
        val map = awaitMap()
        val boundingBox = bounds.toBoundingBox()
        val fit = CameraFit(bearing = bearing, pitch = tilt, padding = padding)
        if (animate) {
            map.animateCameraToBounds(bounds = boundingBox, fit = fit, animation = animation)
        } else {
            // Without animation the fitted camera is computed and applied in one step.
            map.cameraPosition = map.cameraForBounds(bounds = boundingBox, fit = fit)
        }
    }

    /**
     * Resets to the camera position configured when creating the [AppMapState].
     */
    suspend fun reset(animation: CameraAnimation = CameraAnimation.Ease.Standard) {
        // Goes through animateTo, so it also waits for the map and restores the initial padding.
        animateTo(
            position = initialCameraPosition.center.toMapPosition(),
            zoom = initialCameraPosition.zoom,
            bearing = initialCameraPosition.bearing,
            tilt = initialCameraPosition.pitch,
            padding = initialCameraPosition.padding,
            animation = animation
        )
    }

    internal fun attach(map: MapState) {
        mapState = map
    }

    internal fun detach(map: MapState) {
        // Identity check so a late detach from a replaced map cannot clear the newer map that was
        // attached after it.
        if (mapState === map) mapState = null
    }

    /**
     * Returns at once when attached; otherwise suspends until a map is attached, because
     * snapshotFlow observes the snapshot-backed mapState. If no map ever attaches, the caller
     * stays suspended until cancelled.
     */
    internal suspend fun awaitMap(): MapState =
        mapState ?: snapshotFlow { mapState }.filterNotNull().first()
}

/**
 * Creates and remembers an [AppMapState] with the initial position, zoom, bearing, and tilt.
 *
 * @param position Initial [MapPosition] for the center of the map.
 * @param zoom Initial zoom level.
 * @param bearing Initial bearing in degrees.
 * @param tilt Initial tilt in degrees.
 * @return Remembered [AppMapState].
 */
@Composable
fun rememberAppMapState(
    position: MapPosition,
    zoom: Double = MapDefaults.Zoom,
    bearing: Double = MapDefaults.Bearing,
    tilt: Double = MapDefaults.Tilt,
): AppMapState {
    val initial = remember(position, zoom, bearing, tilt) {
        // toPosition passes longitude before latitude, the order spatialk's Position expects.
        CameraPosition(position.toPosition(), zoom, bearing, tilt)
    }
    // Keyed on initial, so changing any of position, zoom, bearing or tilt builds a fresh
    // AppMapState and drops the old one; with unchanged inputs the same state survives
    // recomposition.
    return remember(initial) {
        AppMapState(initial)
    }
}

/**
 * Converts a [MapPosition] to a [Position] from spatialk.
 *
 * @return Equivalent [Position].
 */
internal fun MapPosition.toPosition(): Position = Position(longitude, latitude)

/**
 * Converts a [Position] from spatialk to a [MapPosition].
 *
 * @return Equivalent [MapPosition].
 */
internal fun Position.toMapPosition(): MapPosition = MapPosition(longitude, latitude)

/**
 * Converts a [MapBounds] to a spatialk [BoundingBox].
 *
 * @return Equivalent [BoundingBox].
 */
internal fun MapBounds.toBoundingBox(): BoundingBox = BoundingBox(west, south, east, north)
