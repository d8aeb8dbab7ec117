package io.galderia.kmp.pmtiles

public class PmTilesArchive private constructor(
    private val bytes: ByteArray,
    private val header: PmTilesHeader,
    private val entries: List<DirectoryEntry>,
) {
    public val minZoom: Int get() = header.minZoom
    public val maxZoom: Int get() = header.maxZoom
    public val bounds: PmTilesBounds get() = header.bounds
    public val tileType: PmTilesTileType get() = header.tileType
    public val tileCompression: PmTilesCompression get() = header.tileCompression
    public val tileCount: Long get() = header.tileCount

    /** Returns a raw decompressed tile payload, or null when this Z/X/Y is absent. */
    public fun tile(zoom: Int, x: Long, y: Long): ByteArray? {
        // Out-of-range zooms return null before a tile id is computed.
        if (zoom > maxZoom || zoom < minZoom) return null
        val entry = findDirectoryEntry(entries, tileId(zoom, x, y)) ?: return null
        // Entry offsets are relative to the tile data section, not the file start.
        val start = header.dataOffset + entry.offset
        val end = start + entry.length
        // This check also keeps the later toInt conversions within the array.
        if (start < 0L || end > bytes.size) {
            throw PmTilesException("Tile $zoom/$x/$y points outside the archive")
        }
        return decompressPmTiles(
            stored = bytes.copyOfRange(start.toInt(), end.toInt()),
            compression = tileCompression,
        )
    }

    /** Returns true without decompressing or copying the tile payload. */
    public fun hasTile(zoom: Int, x: Long, y: Long): Boolean {
        if (zoom > maxZoom || zoom < minZoom) return false
        return findDirectoryEntry(entries, tileId(zoom, x, y)) != null
    }

    public companion object {
        public fun open(bytes: ByteArray): PmTilesArchive {
            val header = parsePmTilesHeader(bytes)
            // The root offset and length are converted to Int, so the root directory must lie
            // inside this in-memory array.
            val root = parsePmTilesDirectory(
                bytes = bytes.copyOfRange(
                    startIndex = header.rootOffset.toInt(),
                    endIndex = (header.rootOffset + header.rootLength).toInt(),
                ),
                compression = header.internalCompression,
            )
            // A zero leaf length means the root already lists every tile.
            val entries = if (header.leafLength == 0L) root else {
                require(root.isNotEmpty()) { "PMTiles directory tree has no leaves" }
                // Root tiles and leaf rows are merged and re-sorted by tileId into one flat list
                // for lookups.
                buildList {
                    // A positive runLength marks tiles; runLength 0 points to a leaf at leafOffset
                    // plus offset, whose rows are added without further expansion.
                    root.forEach { entry ->
                        if (entry.runLength > 0) add(entry)
                        else {
                            val offset = (header.leafOffset + entry.offset).toInt()
                            addAll(parsePmTilesDirectory(
                                bytes = bytes.copyOfRange(offset, offset + entry.length),
                                compression = header.internalCompression,
                            ))
                        }
                    }
                }.sortedBy { it.tileId }
            }
            return PmTilesArchive(bytes = bytes, header = header, entries = entries)
        }
    }
}
