/*
 * Tests the Compose loaders over the test archive. rememberPmTiles and rememberRemotePmTiles load
 * once per key and turn failures into Failed states. rememberPmTilesVectorSource yields a source
 * only for a Loaded state, and rememberRemotePmTilesSource reads an HTTP URL through a Ktor
 * MockEngine. Tiles are checked by calling the source's provider directly under runBlocking.
 */
package io.galderia.kmp.pmtiles

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.compose.sources.CustomVectorTileSource
import org.maplibre.compose.sources.TileCoordinate

@OptIn(ExperimentalTestApi::class)
class PmTilesComposeTest {
    private val bytes = writeTestArchive()

    @Test
    fun localLoaderReloadsOnlyForANewKeyAndReportsFailures() = runComposeUiTest {
        var key by mutableStateOf("good")
        var reads = 0
        val states = mutableListOf<PmTilesState>()
        setContent {
            // A new read lambda on every composition must not restart the load.
            val state = rememberPmTiles(key) {
                reads++
                if (key == "good") bytes else byteArrayOf(1, 2, 3)
            }
            // Records each distinct state, so the list shows the sequence from Loading to Loaded
            // to Failed.
            if (states.lastOrNull() != state) states += state
        }
        waitUntil { states.last() is PmTilesState.Loaded }
        assertEquals(PmTilesState.Loading, states.first())
        // One read for the first key.
        assertEquals(1, reads)
        key = "bad"
        waitUntil { states.last() is PmTilesState.Failed }
        assertEquals(2, reads)
        // Three bytes are not an archive, so the Failed cause is the reader's PmTilesException.
        assertTrue((states.last() as PmTilesState.Failed).cause is PmTilesException)
    }

    @Test
    fun vectorSourceServesTheLocalArchiveOnceLoaded() = runComposeUiTest {
        var state by mutableStateOf<PmTilesState>(PmTilesState.Loading)
        var source: CustomVectorTileSource? = null
        setContent { source = rememberPmTilesVectorSource(state) }
        waitForIdle()
        // No source while the state is Loading.
        assertNull(source)
        state = PmTilesState.Loaded(PmTilesArchive.open(bytes))
        waitUntil { source != null }
        // The source's zoom range is the archive header's 0..1.
        assertEquals(0 to 1, source!!.options.minZoom to source!!.options.maxZoom)
        runBlocking {
            assertEquals("west", source!!.provider.loadTile(TileCoordinate(1, 0, 0)).decodeToString())
            // 1/1/0 is missing from the archive, so the provider answers with an empty array
            // instead of throwing.
            assertEquals(0, source!!.provider.loadTile(TileCoordinate(1, 1, 0)).size)
        }
    }

    @Test
    fun remoteLoaderOpensTheArchiveOrReportsFailure() = runComposeUiTest {
        // The opener is state too, so the test can swap it without changing the key.
        var open by mutableStateOf(suspend { PmTilesRemoteArchive.open { offset, length -> bytes.copyOfRange(offset.toInt(), offset.toInt() + length) } })
        var key by mutableStateOf(1)
        var source: CustomVectorTileSource? = null
        var state: RemotePmTilesState = RemotePmTilesState.Loading
        setContent {
            state = rememberRemotePmTiles(key, open)
            source = rememberPmTilesVectorSource(state)
        }
        waitUntil { source != null }
        runBlocking { assertEquals("south-east", source!!.provider.loadTile(TileCoordinate(1, 1, 1)).decodeToString()) }
        open = suspend { throw PmTilesException("gone") }
        waitForIdle()
        // A new opener alone does not reopen the archive; only a new key does.
        assertTrue(state is RemotePmTilesState.Loaded)
        key = 2
        waitUntil { state is RemotePmTilesState.Failed }
        // Failure takes the source away again.
        assertNull(source)
        assertEquals("gone", (state as RemotePmTilesState.Failed).message)
    }

    @Test
    fun httpSourceReadsRangesOrSlicesTheWholeFile() {
        for (honoursRange in listOf(true, false)) {
            val ranges = mutableListOf<String>()
            val client = HttpClient(MockEngine { request ->
                val range = request.headers[HttpHeaders.Range]!!
                ranges += range
                val (first, last) = range.removePrefix("bytes=").split("-").map { it.toInt() }
                if (honoursRange) {
                    // Range ends are inclusive, hence last + 1; minOf clips requests that run past
                    // the end of the file.
                    respond(bytes.copyOfRange(first, minOf(last + 1, bytes.size)), HttpStatusCode.PartialContent)
                } else {
                    // A server ignoring Range answers 200 with the whole file, which the source
                    // must slice itself.
                    respond(bytes, HttpStatusCode.OK)
                }
            })
            runComposeUiTest {
                var source: CustomVectorTileSource? = null
                setContent { source = rememberRemotePmTilesSource("http://tiles.test/world.pmtiles", client) }
                waitUntil { source != null }
                runBlocking { assertEquals("world", source!!.provider.loadTile(TileCoordinate(0, 0, 0)).decodeToString()) }
            }
            // The first request is for the 127-byte header, bytes 0 to 126.
            assertEquals("bytes=0-126", ranges.first())
            // Four requests in both modes, so a whole-file answer is not kept for later reads.
            assertEquals(4, ranges.size)
        }
    }
}
