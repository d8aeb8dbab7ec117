/*
 * Checks AppMapState against a real 400 by 300 dp AppMap inside an AppMapHost on an AWT Frame.
 * Camera commands issued before the map is composed wait for it, and animateTo, fitBounds and
 * reset move the camera to predictable values. withMap composes the state first and the map only
 * when the test calls attach, so each test can act on a detached state and then on an attached
 * one. Results are read back through cameraOf and screenOffsetOf, the latter giving dp offsets
 * from the map's top-left corner.
 */
package io.galderia.kmp

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import java.awt.Frame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class AppMapStateTest {
    /**
     * One Frame per test instance, handed to AppMapHost and disposed after each test.
     */
    private val window = Frame()
    private val start = MapPosition(10.0, 20.0)

    @After
    fun closeWindow() = window.dispose()

    /**
     * The camera as longitude, latitude, zoom, bearing and tilt, the order the assertions list.
     */
    private fun cameraOf(state: AppMapState) = listOf(state.position.longitude, state.position.latitude, state.zoom, state.bearing, state.tilt)

    /** Runs [block] with a 400 x 300 dp map that attaches once `attached` is set. */
    private fun withMap(block: ComposeUiTest.(AppMapState, CoroutineScope, () -> Unit) -> Unit) = runComposeUiTest {
        var attached by mutableStateOf(false)
        lateinit var state: AppMapState
        lateinit var scope: CoroutineScope
        setContent {
            state = rememberAppMapState(start, zoom = 3.0, bearing = 15.0, tilt = 5.0)
            scope = rememberCoroutineScope()
            // The state is remembered outside this branch, so it survives attaching and holds the
            // starting camera before any map exists.
            if (attached) AppMapHost(window) { AppMap(state, Modifier.size(400.dp, 300.dp), style = MapStyle.Json(StyleJson)) }
        }
        block(state, scope) { attached = true; waitForIdle() }
    }

    @Test
    fun callsMadeBeforeAttachWaitForTheMap() = withMap { state, scope, attach ->
        assertEquals(listOf(10.0, 20.0, 3.0, 15.0, 5.0), cameraOf(state))
        // No map yet, so there is no screen offset to give.
        assertNull(state.screenOffsetOf(start))
        var offset: DpOffset? = null
        scope.launch { state.jumpTo(MapPosition(-30.0, 40.0), zoom = 4.0, bearing = 0.0) }
        scope.launch { offset = state.awaitScreenOffsetOf(MapPosition(-30.0, 40.0)) }
        waitForIdle()
        // Still null after idling: the jump and the offset request are both suspended until the
        // map attaches.
        assertNull(offset)
        attach()
        waitUntil { offset != null }
        // Bearing 0 was passed and tilt was not, so tilt keeps its starting 5.
        assertEquals(listOf(-30.0, 40.0, 4.0, 0.0, 5.0), cameraOf(state))
        // The new centre lands at half of 400 by 300 dp.
        assertEquals(DpOffset(200.dp, 150.dp), state.screenOffsetOf(MapPosition(-30.0, 40.0)))
        // East of the centre lands right of the middle, north above it.
        val east = state.screenOffsetOf(MapPosition(-20.0, 40.0))!!
        val north = state.screenOffsetOf(MapPosition(-30.0, 45.0))!!
        assertTrue(east.x > 200.dp && north.y < 150.dp)
    }

    @Test
    fun animateFitAndResetMoveTheCamera() = withMap { state, scope, attach ->
        attach()
        scope.launch { state.animateTo(MapPosition(0.0, 0.0), zoom = 2.0) }
        // Waiting for isMoving to turn true first keeps the next wait from passing before the
        // animation has started.
        waitUntil { state.isMoving }
        waitUntil { !state.isMoving }
        // Only position and zoom were given, so bearing 15 and tilt 5 stay.
        assertEquals(listOf(0.0, 0.0, 2.0, 15.0, 5.0), cameraOf(state))

        val bounds = MapBounds(west = 0.0, south = 45.0, east = 20.0, north = 50.0)
        scope.launch { state.fitBounds(bounds) }
        waitUntil { state.isMoving }
        waitUntil { !state.isMoving }
        val fitted = cameraOf(state)
        // fitBounds sets bearing and tilt to 0.
        assertEquals(listOf(0.0, 0.0), fitted.takeLast(2))
        // The bounds fill the map less MapDefaults.FitPadding on their binding side.
        val northWest = state.screenOffsetOf(MapPosition(bounds.west, bounds.north))!!
        val southEast = state.screenOffsetOf(MapPosition(bounds.east, bounds.south))!!
        // The horizontal checks are exact and the vertical ones only bounds, so the width is the
        // side that binds: x runs from 16 to 400 - 16 = 384 dp.
        assertEquals(16.0, northWest.x.value.toDouble(), 0.01)
        assertEquals(384.0, southEast.x.value.toDouble(), 0.01)
        assertTrue(northWest.y >= 16.dp && southEast.y <= 284.dp)

        scope.launch { state.reset() }
        // The zoom check is needed too, because isMoving is already false before the reset starts.
        waitUntil { !state.isMoving && state.zoom == 3.0 }
        assertEquals(listOf(10.0, 20.0, 3.0, 15.0, 5.0), cameraOf(state))

        scope.launch { state.fitBounds(bounds, animate = false) }
        waitForIdle()
        // Without animation, fitBounds completes with the same camera as the animated fit.
        assertEquals(fitted, cameraOf(state))
    }
}
