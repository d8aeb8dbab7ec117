/*
 * Wires a remote PMTiles archive into a map: a range reader over the URL opens the archive, and
 * the resulting state becomes a nullable custom vector tile source.
 */
@file:JvmName("HttpPmTilesRangeReaderKt")

package io.galderia.kmp.pmtiles

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.ktor.client.HttpClient
import org.maplibre.compose.sources.CustomVectorTileSource

@Composable
public fun rememberRemotePmTilesSource(
    url: String,
    client: HttpClient,
    key: Any = url,
): CustomVectorTileSource? {
    // The reader is recreated only when url or client changes, not when key does.
    val reader = remember(url, client) { HttpPmTilesRangeReader(client = client, url = url) }
    val archive = rememberRemotePmTiles(key = key, open = { PmTilesRemoteArchive.open(reader) })
    return rememberPmTilesVectorSource(state = archive)
}
