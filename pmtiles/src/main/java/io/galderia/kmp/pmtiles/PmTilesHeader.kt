package io.galderia.kmp.pmtiles

/**
 * The V3 header: byte ranges of the directories and tile data, plus the decoded metadata needed to
 * fetch and decode tiles. `rootOffset`/`rootLength` locate the root directory.
 */
public data class PmTilesHeader(
    val rootOffset: Long,
    val rootLength: Int,
    val leafOffset: Long,
    val leafLength: Long,
    val dataOffset: Long,
    val internalCompression: PmTilesCompression,
    val tileCompression: PmTilesCompression,
    val minZoom: Int,
    val maxZoom: Int,
    val bounds: PmTilesBounds,
    val tileType: PmTilesTileType,
    val tileCount: Long,
)
