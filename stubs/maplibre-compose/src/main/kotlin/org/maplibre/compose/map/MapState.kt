// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.maplibre.compose.camera.CameraAnimation
import org.maplibre.compose.camera.CameraFit
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.camera.CameraUpdate
import org.maplibre.compose.style.BaseStyle
import org.maplibre.spatialk.geojson.BoundingBox
import org.maplibre.spatialk.geojson.Position

/** Where the loading of a map's style stands. */
public sealed interface StyleLoadState {
    public data object Loading : StyleLoadState
    public data object Ready : StyleLoadState
    public data class Failed(val reason: String) : StyleLoadState
}

/** The style of a map, as far as it has loaded. */
public class MapStyleState internal constructor() {
    public var loadState: StyleLoadState by mutableStateOf(StyleLoadState.Loading)
        internal set
}

/**
 * The camera and style of one map. Positions are projected with Web Mercator, the world being
 * 512 dp wide at zoom 0, around the camera centre in the middle of the laid-out map.
 */
public class MapState internal constructor(public val runtime: MapRuntime, initialCameraPosition: CameraPosition) {
    public var cameraPosition: CameraPosition by mutableStateOf(initialCameraPosition)
    public var isCameraMoving: Boolean by mutableStateOf(false)
        private set
    public var missingImageResolver: MissingImageResolver? = null
    public val style: MapStyleState = MapStyleState()
    internal var content: @Composable () -> Unit = {}
    internal var size: DpSize by mutableStateOf(DpSize.Zero)

    /**
     * Pitch and the camera's padding play no part in this projection, unlike MapLibre, whose
     * screen positions tilt with the pitch, so a camera pitched at 60 degrees still gets the flat,
     * top-down position here.
     */
    public fun screenLocationFromPosition(position: Position): DpOffset {
        val camera = cameraPosition
        val world = worldSize(camera.zoom)
        val (x, y) = project(position, world)
        val (centerX, centerY) = project(camera.center, world)
        val (dx, dy) = rotate(x - centerX, y - centerY, -camera.bearing)
        return DpOffset((size.width.value / 2 + dx).dp, (size.height.value / 2 + dy).dp)
    }

    /** The camera that shows [bounds] in the map less the fit's padding. */
    public fun cameraForBounds(bounds: BoundingBox, fit: CameraFit): CameraPosition {
        val world = worldSize(0.0)
        val (west, north) = project(Position(bounds.west, bounds.north), world)
        val (east, south) = project(Position(bounds.east, bounds.south), world)
        val width = size.width.value - fit.padding.left.value - fit.padding.right.value
        val height = size.height.value - fit.padding.top.value - fit.padding.bottom.value
        val zoom = log2(min(width / (east - west), height / (south - north))).coerceIn(0.0, MaxZoom)
        val center = unproject((west + east) / 2, (north + south) / 2, world)
        return CameraPosition(center, zoom, fit.bearing, fit.pitch)
    }

    public suspend fun animateCamera(cameraUpdate: CameraUpdate, animation: CameraAnimation) {
        val target = with(cameraUpdate) { CameraPosition(position, zoom, bearing, pitch, padding) }
        moveCamera(target, animation.durationMillis)
    }

    public suspend fun animateCameraToBounds(bounds: BoundingBox, fit: CameraFit, animation: CameraAnimation) {
        moveCamera(cameraForBounds(bounds, fit), animation.durationMillis)
    }

    /** Moves the camera so that the map follows a drag of ([dx], [dy]) dp. */
    internal fun panBy(dx: Float, dy: Float) {
        val camera = cameraPosition
        val world = worldSize(camera.zoom)
        val (x, y) = project(camera.center, world)
        val (worldDx, worldDy) = rotate(dx.toDouble(), dy.toDouble(), camera.bearing)
        cameraPosition = camera.copy(position = unproject(x - worldDx, y - worldDy, world))
    }

    /** Loads [baseStyle] through [runtime]; Ready when it is a JSON object. */
    internal suspend fun loadStyle(baseStyle: BaseStyle?) {
        style.loadState = StyleLoadState.Loading
        if (baseStyle == null) return
        style.loadState = try {
            val text = when (baseStyle) {
                is BaseStyle.Json -> baseStyle.json
                is BaseStyle.Uri -> withContext(Dispatchers.IO) { read(baseStyle.uri) }.decodeToString()
            }
            if (Json.parseToJsonElement(text) is JsonObject) {
                StyleLoadState.Ready
            } else {
                StyleLoadState.Failed("The style is not a JSON object")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            StyleLoadState.Failed(e.toString().lineSequence().first())
        }
    }

    private fun read(uri: String): ByteArray {
        val url = runtime.requestInterceptor?.intercept(uri) ?: uri
        runtime.resourceProvider?.load(url)?.let { return it }
        val connection = URL(url).openConnection()
        connection.connectTimeout = TimeoutMillis
        connection.readTimeout = TimeoutMillis
        return connection.getInputStream().use { it.readBytes() }
    }

    /**
     * Every field moves linearly with the frame count, unlike MapLibre, which eases the camera
     * along a curve: 1000 ms gives 1000 / 16 = 62 frames, and frame 31 sits exactly halfway, with
     * the last frame setting the target itself.
     */
    private suspend fun moveCamera(target: CameraPosition, durationMillis: Long) {
        val start = cameraPosition
        val frames = (durationMillis / FrameMillis).coerceAtLeast(1)
        isCameraMoving = true
        try {
            for (frame in 1 until frames) {
                delay(FrameMillis)
                val t = frame.toDouble() / frames
                fun mix(from: Double, to: Double) = from + (to - from) * t
                cameraPosition = CameraPosition(
                    Position(mix(start.center.longitude, target.center.longitude), mix(start.center.latitude, target.center.latitude)),
                    mix(start.zoom, target.zoom),
                    mix(start.bearing, target.bearing),
                    mix(start.pitch, target.pitch),
                    target.padding,
                )
            }
            delay(FrameMillis)
            cameraPosition = target
        } finally {
            isCameraMoving = false
        }
    }

    private companion object {
        const val WorldSizeAtZoom0 = 512.0
        const val MaxZoom = 22.0
        const val FrameMillis = 16L
        const val TimeoutMillis = 10_000

        fun worldSize(zoom: Double) = WorldSizeAtZoom0 * 2.0.pow(zoom)

        fun project(position: Position, world: Double): Pair<Double, Double> {
            val x = (position.longitude + 180) / 360 * world
            val y = (1 - ln(tan(PI / 4 + position.latitude * PI / 360)) / PI) / 2 * world
            return x to y
        }

        fun unproject(x: Double, y: Double, world: Double): Position =
            Position(x / world * 360 - 180, atan(sinh(PI * (1 - 2 * y / world))) * 180 / PI)

        /** Turns (x, y) clockwise on screen by [degrees]. */
        fun rotate(x: Double, y: Double, degrees: Double): Pair<Double, Double> {
            val angle = degrees * PI / 180
            return (x * cos(angle) - y * sin(angle)) to (x * sin(angle) + y * cos(angle))
        }
    }
}

/**
 * The state of a map showing [baseStyle], with [content] composed in it. Without a [runtime] the
 * map reads its resources directly.
 */
@Composable
public fun rememberMapState(
    runtime: MapRuntime = DefaultMapRuntime,
    baseStyle: BaseStyle?,
    initialCameraPosition: CameraPosition,
    content: @Composable () -> Unit = {},
): MapState {
    val state = remember(runtime) { MapState(runtime, initialCameraPosition) }
    state.content = content
    LaunchedEffect(state, baseStyle) { state.loadStyle(baseStyle) }
    return state
}
