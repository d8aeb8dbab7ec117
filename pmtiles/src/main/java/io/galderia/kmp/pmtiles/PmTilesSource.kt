package io.galderia.kmp.pmtiles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.maplibre.compose.sources.CustomVectorTileSource
import org.maplibre.compose.sources.CustomVectorTileSourceOptions
import org.maplibre.compose.sources.TileCoordinate
import org.maplibre.compose.sources.VectorTileProvider
import org.maplibre.compose.sources.rememberCustomVectorTileSource

/**
 * Reads the PMTiles bytes for [key] off the main thread via [read] on
 * [Dispatchers.Default], opens them into a [PmTilesArchive] on the same
 * dispatcher, and publishes the result. The load is relaunched only when
 * [key] changes, not on every recomposition; the `read` lambda itself is
 * tracked with [rememberUpdatedState] (read at load time, never as an effect
 * key), so a freshly created lambda on recomposition does not relaunch the
 * load.
 *
 * Failures are captured as [PmTilesState.Failed] (with [Throwable.message] or
 * a fallback message, and the thrown exception attached) rather than
 * rethrown. `CancellationException` is the one exception that is rethrown
 * instead of being reported as a failure.
 *
 * @param key Identity for the load ([LaunchedEffect] key).
 * @param read Suspends to produce the archive's bytes.
 */
@Composable
public fun rememberPmTiles(
    key: Any?,
    read: suspend () -> ByteArray,
): PmTilesState {
    // Keyed on key, so a new key gets fresh Loading state in the same composition. Otherwise the
    // previous archive would still be returned until the effect runs.
    var state by remember(key) { mutableStateOf<PmTilesState>(PmTilesState.Loading) }
    val currentRead by rememberUpdatedState(read)

    LaunchedEffect(key) {
        state = PmTilesState.Loading
        state =
            try {
                val bytes = withContext(Dispatchers.Default) { currentRead() }
                // The parse also runs on Default, so opening a large archive does not block the
                // main thread.
                val archive = withContext(Dispatchers.Default) { PmTilesArchive.open(bytes) }
                PmTilesState.Loaded(archive)
            } catch (e: CancellationException) {
                // Rethrown so that a key change or leaving composition cancels the load quietly.
                // Without this, the Throwable catch below would turn the cancellation into a
                // Failed state on a state that is already being replaced.
                throw e
            } catch (e: Throwable) {
                PmTilesState.Failed(e.message ?: "Could not read the PMTiles archive", e)
            }
    }

    return state
}

/** Adapts this PMTiles archive to MapLibre Compose's [VectorTileProvider]. */
public fun PmTilesArchive.vectorTileProvider(): VectorTileProvider =
    object : VectorTileProvider {
        // A tile absent from the archive is served as an empty byte array, because the provider
        // must return a ByteArray, not null.
        override suspend fun loadTile(coordinate: TileCoordinate): ByteArray =
            tile(coordinate.zoomLevel, coordinate.x, coordinate.y) ?: byteArrayOf()
    }

/**
 * Drives a MapLibre vector source from a PMTiles [state]. Returns `null` until
 * the archive has loaded, so guard the map content on it.
 *
 * `minZoom`/`maxZoom` are taken from the archive; other options are taken
 * from [options].
 */
@Composable
public fun rememberPmTilesVectorSource(
    state: PmTilesState,
    options: CustomVectorTileSourceOptions? = CustomVectorTileSourceOptions.standard,
): CustomVectorTileSource? {
    // Returns null for Loading and Failed alike, so callers cannot tell them apart from this
    // result.
    val archive = (state as? PmTilesState.Loaded)?.archive ?: return null

    // Keyed on the archive so the provider and options are rebuilt only when it changes.
    val provider = remember(archive) { archive.vectorTileProvider() }
    val sourceOptions =
        remember(archive, options) {
            // Builds on options, which may be null, then overrides the zoom range. The archive's
            // bounds always win over any caller-supplied minZoom/maxZoom.
            CustomVectorTileSourceOptions(options) {
                minZoom = archive.minZoom
                maxZoom = archive.maxZoom
            }
        }
    return rememberCustomVectorTileSource(sourceOptions, provider)
}

/**
 * Opens a [PmTilesRemoteArchive] for [key] via [open] and publishes the
 * result. The load is relaunched only when [key] changes; the `open` lambda
 * is tracked with [rememberUpdatedState], so a freshly created lambda on
 * recomposition does not relaunch it.
 *
 * Failures are captured as [RemotePmTilesState.Failed] rather than rethrown;
 * `CancellationException` is rethrown instead of being reported as a failure.
 *
 * @param key Identity for the load ([LaunchedEffect] key).
 * @param open Suspends to produce the remote archive.
 */
@Composable
public fun rememberRemotePmTiles(
    key: Any?,
    open: suspend () -> PmTilesRemoteArchive,
): RemotePmTilesState {
    var state by remember(key) { mutableStateOf<RemotePmTilesState>(RemotePmTilesState.Loading) }
    val currentOpen by rememberUpdatedState(open)

    LaunchedEffect(key) {
        state = RemotePmTilesState.Loading
        state =
            try {
                // Called in the effect's own coroutine context with no dispatcher switch, unlike
                // the byte read and parse in rememberPmTiles.
                val archive = currentOpen()
                RemotePmTilesState.Loaded(archive)
            } catch (e: CancellationException) {
                // Same as the local loader: cancellation must not be reported as Failed.
                throw e
            } catch (e: Throwable) {
                RemotePmTilesState.Failed(e.message ?: "Could not open the PMTiles archive", e)
            }
    }

    return state
}

/** Adapts this remote PMTiles archive to MapLibre Compose's [VectorTileProvider]. */
public fun PmTilesRemoteArchive.vectorTileProvider(): VectorTileProvider =
    object : VectorTileProvider {
        override suspend fun loadTile(coordinate: TileCoordinate): ByteArray =
            tile(coordinate.zoomLevel, coordinate.x, coordinate.y) ?: byteArrayOf()
    }

/**
 * Drives a MapLibre vector source from a remote PMTiles [state]. Returns
 * `null` until the archive has opened, so guard the map content on it.
 *
 * `minZoom`/`maxZoom` are taken from the archive; other options are taken
 * from [options].
 */
@Composable
public fun rememberPmTilesVectorSource(
    state: RemotePmTilesState,
    options: CustomVectorTileSourceOptions? = CustomVectorTileSourceOptions.standard,
): CustomVectorTileSource? {
    val archive = (state as? RemotePmTilesState.Loaded)?.archive ?: return null

    // Keyed on the archive so the provider and options are rebuilt only when it changes.
    val provider = remember(archive) { archive.vectorTileProvider() }
    val sourceOptions =
        remember(archive, options) {
            CustomVectorTileSourceOptions(options) {
                minZoom = archive.minZoom
                maxZoom = archive.maxZoom
            }
        }
    return rememberCustomVectorTileSource(sourceOptions, provider)
}
