package io.galderia.kmp.pmtiles

/**
 * A PMTiles archive opened over a [PmTilesRangeReader]. Tiles are read on demand through the
 * reader instead of from one local file. [open] reads the header, the root directory and any leaf
 * directories; each [tile] call adds one more read.
 */
class PmTilesRemoteArchive private constructor(
    private val reader: PmTilesRangeReader,
    private val header: PmTilesHeader,
    private val entries: List<DirectoryEntry>,
) {
    val minZoom: Int get() = header.minZoom
    val maxZoom: Int get() = header.maxZoom
    val bounds: PmTilesBounds get() = header.bounds
    val tileType: PmTilesTileType get() = header.tileType
    val tileCompression: PmTilesCompression get() = header.tileCompression
    val tileCount: Long get() = header.tileCount

    /** True when the directory tree lists a tile at (z, x, y). Does not read through the reader. */
    fun hasTile(zoom: Int, x: Long, y: Long): Boolean {
        // A zoom outside the archive's range is answered without searching the entries.
        if (zoom !in minZoom..maxZoom) return false
        return findDirectoryEntry(entries, tileId(zoom, x, y)) != null
    }

    /**
     * The tile bytes at (z, x, y), decompressed with the archive's tile compression, or null when
     * the archive has no tile there. Throws [PmTilesException] for a short read.
     */
    suspend fun tile(zoom: Int, x: Long, y: Long): ByteArray? {
        if (zoom !in minZoom..maxZoom) return null
        val entry = findDirectoryEntry(entries, tileId(zoom, x, y)) ?: return null
        // Entry offsets count from the start of the tile data section, so header.dataOffset is
        // added to get the archive position.
        // The reader may return fewer bytes than asked, or none; partial tile data is rejected
        // before it reaches decompression.
        val bytes = reader.readFully(header.dataOffset + entry.offset, entry.length, "tile $zoom/$x/$y")
        return decompressPmTiles(bytes, tileCompression)
    }

    companion object {
        /**
         * Read the header, root directory, and any leaf directories over [reader], returning a
         * ready-to-query remote archive.
         */
        suspend fun open(reader: PmTilesRangeReader): PmTilesRemoteArchive {
            // The header occupies the first 127 bytes of the archive.
            val header = parsePmTilesHeader(reader.readFully(0, PmTilesHeaderSize, "header"))
            val root = parsePmTilesDirectory(
                reader.readFully(header.rootOffset, header.rootLength, "root directory"),
                header.internalCompression,
            )

            // Flatten to leaf (data) entries, reading any leaf directories over the reader.
            val leafEntries: List<DirectoryEntry> = if (header.leafLength == 0L) {
                root
            } else {
                // Leaf directories are declared but the root is empty; require throws
                // IllegalArgumentException.
                require(root.isNotEmpty()) { "PMTiles directory tree has no leaves" }
                buildList {
                    for (entry in root) {
                        // A positive run length marks a tile entry; zero marks a leaf directory,
                        // whose offset counts from header.leafOffset.
                        if (entry.runLength > 0) {
                            add(entry)
                        } else {
                            val leafBytes = reader.readFully(
                                header.leafOffset + entry.offset,
                                entry.length,
                                "leaf directory",
                            )
                            addAll(parsePmTilesDirectory(leafBytes, header.internalCompression))
                        }
                    }
                }.sortedBy { it.tileId }
            }
            return PmTilesRemoteArchive(reader, header, leafEntries)
        }
    }
}

/** Reads [length] bytes at [offset]; a null or short read throws [PmTilesException]. */
private suspend fun PmTilesRangeReader.readFully(offset: Long, length: Int, what: String): ByteArray {
    val bytes = read(offset, length) ?: throw PmTilesException("Could not read the $what")
    if (bytes.size != length) throw PmTilesException("Short read for the $what: ${bytes.size} of $length bytes")
    return bytes
}
