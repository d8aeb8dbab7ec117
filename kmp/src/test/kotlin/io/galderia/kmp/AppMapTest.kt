/*
 * Checks AppMap through Compose UI tests on an AWT Frame. It covers that AppMap needs AppMapHost
 * and how each MapStyle kind reports onLoaded or onLoadFailed. It also covers how AppMapOptions
 * switch ornaments, input, the colour shown before a style loads and the missing-image resolver,
 * and how a resource provider and request interceptor serve a Uri style. Options and the provider
 * are held in mutableStateOf, so the tests change them while the map runs and read its internals
 * through AppMapState.mapState.
 */
package io.galderia.kmp

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import java.awt.Frame
import java.io.File
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.compose.camera.CameraPosition
import org.maplibre.compose.map.MissingImageResolver
import org.maplibre.compose.resource.MapRequestInterceptor
import org.maplibre.compose.resource.MapResourceProvider

/**
 * The smallest style these tests use: version 8 with no sources and no layers, internal so
 * AppMapStateTest shares it.
 */
internal const val StyleJson = """{"version": 8, "sources": {}, "layers": []}"""

@OptIn(ExperimentalTestApi::class)
class AppMapTest {
    private val window = Frame()

    @After
    fun closeWindow() = window.dispose()

    /** "loaded", or the failure reason, of an AppMap showing [style] in its host. */
    private fun outcomeOf(style: MapStyle): String {
        // Set by whichever callback fires, either "loaded" or the failure text.
        var outcome: String? = null
        // Each call runs its own UI test, so one test method can check several styles in turn.
        runComposeUiTest {
            setContent {
                AppMapHost(window) {
                    AppMap(rememberAppMapState(MapPosition(0.0, 0.0)), style = style, onLoaded = { outcome = "loaded" }, onLoadFailed = { outcome = it })
                }
            }
            // Times out after five seconds if neither callback fires, failing the test before the
            // !! below is reached.
            waitUntil(timeoutMillis = 5_000) { outcome != null }
        }
        return outcome!!
    }

    @Test
    fun appMapWorksOnlyInsideItsHost() {
        // Without AppMapHost around it, AppMap fails with IllegalStateException, which
        // runComposeUiTest passes up.
        assertThrows(IllegalStateException::class.java) {
            runComposeUiTest { setContent { AppMap(rememberAppMapState(MapPosition(0.0, 0.0)), style = MapStyle.Json(StyleJson)) } }
        }
        assertEquals("loaded", outcomeOf(MapStyle.Json(StyleJson)))
    }

    @Test
    fun everyStyleKindLoadsAndUnreadableStylesFail() {
        val file = File.createTempFile("style", ".json").apply { deleteOnExit(); writeText(StyleJson) }
        assertEquals("loaded", outcomeOf(MapStyle.Uri(file.toURI().toString())))
        // A built style holding only version 8 still loads.
        assertEquals("loaded", outcomeOf(MapStyle.JsonBuilder { put("version", 8) }))
        // Text that is not JSON fails with some non-empty reason, whose wording is not checked.
        assertTrue(outcomeOf(MapStyle.Json("not json")).isNotEmpty())
        // A missing file's reason names the FileNotFoundException.
        assertTrue(outcomeOf(MapStyle.Uri(File(file.path + ".missing").toURI().toString())).contains("FileNotFoundException"))
    }

    @Test
    fun optionsPickOrnamentsInputLoadColorAndImageResolver() = runComposeUiTest {
        val resolver = MissingImageResolver { null }
        // Held in state so that each copy below reaches the running map as a new options value.
        var options by mutableStateOf(AppMapOptions(ornaments = MapOrnaments.All, loadColor = Color.Red, missingImageResolver = resolver))
        var style by mutableStateOf(MapStyle.Json("not json"))
        // Built directly rather than remembered, so the test can read mapState after composition.
        val state = AppMapState(initialCamera())
        setContent {
            AppMapHost(window) { AppMap(state, Modifier.size(400.dp, 300.dp).testTag("map"), style = style, options = options) }
        }
        fun centerColor() = onNodeWithTag("map").captureToImage().toPixelMap()[200, 150]
        // The "not json" style has failed, so the map shows loadColor at pixel 200, 150.
        assertEquals(Color.Red, centerColor())
        style = MapStyle.Json(StyleJson)
        waitForIdle()
        // Once a style loads, loadColor no longer covers that pixel.
        assertNotEquals(Color.Red, centerColor())
        assertSame(resolver, state.mapState!!.missingImageResolver)

        // MapOrnaments.All shows a compass; Attribution keeps only the attribution, and None shows
        // neither.
        onNodeWithText("Compass").assertExists()
        options = options.copy(ornaments = MapOrnaments.Attribution)
        onNodeWithText("Compass").assertDoesNotExist()
        onNodeWithText("Attribution").assertExists()
        options = options.copy(ornaments = MapOrnaments.None)
        onNodeWithText("Attribution").assertDoesNotExist()

        onNodeWithTag("map").performTouchInput { swipeLeft() }
        waitForIdle()
        // Dragging left moves the camera east, to a longitude above the starting 0.
        assertTrue(state.position.longitude > 0)
        val dragged = state.position
        options = options.copy(inputEnabled = false)
        onNodeWithTag("map").performTouchInput { swipeLeft() }
        waitForIdle()
        // With inputEnabled false, the same swipe leaves the camera where it was.
        assertEquals(dragged, state.position)
    }

    @Test
    fun runtimeHooksServeAUriStyleAndAreRebuiltWhenReplaced() = runComposeUiTest {
        val asked = mutableListOf<String>()
        // Records every URL it is asked for and answers with StyleJson's bytes, whatever the URL.
        var provider by mutableStateOf(MapResourceProvider { url -> asked += url; StyleJson.encodeToByteArray() })
        // Rewrites app: to bundle:, so the provider sees bundle:style.json.
        val interceptor = MapRequestInterceptor { url -> url.replace("app:", "bundle:") }
        val state = AppMapState(initialCamera())
        var loads = 0
        setContent {
            AppMapHost(window) {
                AppMap(
                    state,
                    style = MapStyle.Uri("app:style.json"),
                    options = AppMapOptions(resourceProvider = provider, requestInterceptor = interceptor),
                    onLoaded = { loads++ },
                )
            }
        }
        waitUntil { loads == 1 }
        // The interceptor ran before the provider, and the provider was asked only once.
        assertEquals(listOf("bundle:style.json"), asked)
        val first = state.mapState!!.runtime
        // A new provider value makes AppMap build a new runtime and load the style a second time.
        provider = MapResourceProvider { url -> asked += "again $url"; StyleJson.encodeToByteArray() }
        waitUntil { loads == 2 }
        assertEquals("again bundle:style.json", asked.last())
        // The replaced runtime is closed, and its successor stays open.
        assertTrue(first.isClosed)
        assertFalse(state.mapState!!.runtime.isClosed)
    }

    /**
     * Centre 0, 0 at zoom 2, in the CameraPosition form the AppMapState constructor takes.
     */
    private fun initialCamera() = CameraPosition(MapPosition(0.0, 0.0).toPosition(), 2.0)
}
