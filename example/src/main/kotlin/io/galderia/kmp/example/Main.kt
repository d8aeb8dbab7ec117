/*
 * Parses three arguments and an optional --once flag, then opens a desktop window whose AppMap
 * shows the style, a GeoJSON source and a PMTiles vector source. Loading is tracked in three
 * pieces of Compose state. The style outcome comes from AppMap's callbacks. cameraDone is set once
 * the style and the GeoJSON have both settled. tilesDone is set once the vector source exists or a
 * local archive fails. The camera is fitted to the GeoJSON bounds only after the style has loaded,
 * and with --once the last effect exits when both flags are true, whether each part succeeded or
 * failed.
 */
package io.galderia.kmp.example

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import io.galderia.kmp.AppMap
import io.galderia.kmp.AppMapHost
import io.galderia.kmp.MapGeoJsonState
import io.galderia.kmp.MapPosition
import io.galderia.kmp.MapStyle
import io.galderia.kmp.pmtiles.PmTilesState
import io.galderia.kmp.pmtiles.rememberPmTiles
import io.galderia.kmp.pmtiles.rememberPmTilesVectorSource
import io.galderia.kmp.pmtiles.rememberRemotePmTilesSource
import io.galderia.kmp.rememberAppMapState
import io.galderia.kmp.rememberGeoJson
import io.galderia.kmp.rememberGeoJsonSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.io.File
import org.maplibre.compose.sources.CustomVectorTileSource

private fun isUrl(argument: String) = Regex("^(https?|file):").containsMatchIn(argument)

/**
 * Shows a style, a GeoJSON file and a PMTiles archive (a path or an http URL) on one map, fits the
 * camera to the GeoJSON and prints what loaded. With --once it exits after those lines.
 */
fun main(args: Array<String>) {
    // --once may stand anywhere among the arguments, and every copy of it is removed before the
    // count check.
    val once = "--once" in args
    val inputs = args.filter { it != "--once" }
    // Fails with IllegalArgumentException and the usage text before any window opens, e.g. for two
    // paths or for four.
    require(inputs.size == 3) { "usage: <style .json file or URL> <GeoJSON file> <PMTiles file or URL> [--once]" }
    val (styleArgument, geoJsonPath, pmTilesArgument) = inputs
    // A local style file is read here, on startup, so an unreadable path throws before the
    // application starts rather than reaching onLoadFailed.
    val style = if (isUrl(styleArgument)) MapStyle.Uri(styleArgument) else MapStyle.Json(File(styleArgument).readText())

    application {
        Window(onCloseRequest = ::exitApplication, title = "Galderia map example") {
            AppMapHost(window) {
                val state = rememberAppMapState(MapPosition(0.0, 0.0), zoom = 1.0)
                // null while the style is pending, then true or false from onLoaded or
                // onLoadFailed.
                var styleLoaded by remember { mutableStateOf<Boolean?>(null) }
                var cameraDone by remember { mutableStateOf(false) }
                var tilesDone by remember { mutableStateOf(false) }
                // Keyed on the path, so the file is read once for that key rather than on every
                // recomposition.
                val geoJson = rememberGeoJson(geoJsonPath) { File(geoJsonPath).readText() }

                AppMap(
                    state = state,
                    modifier = Modifier.fillMaxSize(),
                    style = style,
                    onLoaded = { println("Style loaded"); styleLoaded = true },
                    onLoadFailed = { println("Style failed: $it"); styleLoaded = false },
                ) {
                    rememberGeoJsonSource(geoJson)
                    // A local archive that fails to load sets tilesDone too, so --once does not
                    // wait forever on a bad file.
                    val vectorSource = vectorSource(pmTilesArgument) { tilesDone = true }
                    // Keyed on the source instance, so it runs again when the source goes from
                    // null to ready; the run with null does nothing.
                    LaunchedEffect(vectorSource) {
                        if (vectorSource != null) {
                            println("Vector source ready: zooms ${vectorSource.options.minZoom}..${vectorSource.options.maxZoom}")
                            tilesDone = true
                        }
                    }
                }

                LaunchedEffect(geoJson) {
                    when (geoJson) {
                        is MapGeoJsonState.Loaded -> println("GeoJSON bounds: ${geoJson.bounds}")
                        is MapGeoJsonState.Failed -> println("GeoJSON failed: ${geoJson.message}")
                        MapGeoJsonState.Loading -> Unit
                    }
                }
                // Keyed on the values of this composition: the effect may start after a later change.
                val styleOutcome = styleLoaded
                LaunchedEffect(styleOutcome, geoJson) {
                    if (styleOutcome == true && geoJson is MapGeoJsonState.Loaded) {
                        // Bounds are null when the GeoJSON holds no geometry; the camera then
                        // stays where it is but is still printed.
                        geoJson.bounds?.let { state.fitBounds(it, animate = false) }
                        println("Camera after fitBounds: position ${state.position}, zoom ${"%.3f".format(state.zoom)}")
                    }
                    // Done once the style has an outcome and the GeoJSON is Loaded or Failed, so a
                    // failed style or file still lets --once exit; a failed style skips the fit
                    // above.
                    cameraDone = styleOutcome != null && geoJson !is MapGeoJsonState.Loading
                }
                LaunchedEffect(cameraDone, tilesDone) {
                    // Exits only with --once and only after both the camera step and the tiles
                    // step have finished.
                    if (once && cameraDone && tilesDone) exitApplication()
                }
            }
        }
    }
}

/** The vector source of a local or remote archive; [onFailed] when a local one cannot be read. */
@Composable
private fun vectorSource(archive: String, onFailed: () -> Unit): CustomVectorTileSource? {
    // URLs get a source that reads over HTTP through a CIO client remembered here; anything else
    // is read whole from disk.
    if (isUrl(archive)) {
        val client = remember { HttpClient(CIO) }
        return rememberRemotePmTilesSource(archive, client)
    }
    val local = rememberPmTiles(archive) { File(archive).readBytes() }
    // Only prints the local archive's outcome; the source returned below stays null while the
    // archive is Loading.
    LaunchedEffect(local) {
        when (local) {
            is PmTilesState.Loaded -> with(local.archive) { println("PMTiles archive: zooms $minZoom..$maxZoom, $tileCount tiles") }
            is PmTilesState.Failed -> println("PMTiles failed: ${local.message}").also { onFailed() }
            PmTilesState.Loading -> Unit
        }
    }
    return rememberPmTilesVectorSource(local)
}
