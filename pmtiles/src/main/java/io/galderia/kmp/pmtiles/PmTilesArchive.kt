package io.galderia.kmp.pmtiles

import okio.Buffer
import okio.GzipSource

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
            raw = bytes.copyOfRange(start.toInt(), end.toInt()),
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
                raw = bytes.copyOfRange(
                    fromIndex = header.rootOffset.toInt(),
                    toIndex = (header.rootOffset + header.rootLength).toInt(),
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
                                raw = bytes.copyOfRange(offset, offset + entry.length),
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

const val PmTilesHeaderSize = 127
private const val PmTilesMagic = "PMTiles"
private const val SupportedVersion = 3
private const val DirectoryColumns = 4

/** Decodes the fixed-width V3 header ([PmTilesHeader]). Throws if it isn't a v3 PMTiles archive. */
@Suppress("MagicNumber") // the header layout is fixed by the PMTiles v3 spec
public fun parsePmTilesHeader(bytes: ByteArray): PmTilesHeader {
    if (bytes.size < PmTilesHeaderSize) throw PmTilesException("Not a PMTiles archive: too short")
    if (!hasMagic(bytes)) throw PmTilesException("Not a PMTiles archive: bad magic")
    val version = u8(bytes, 7)
    if (version != SupportedVersion) throw PmTilesException("Unsupported PMTiles version $version")
    return PmTilesHeader(
        rootOffset = u64(bytes, 8),
        rootLength = u64(bytes, 16).toInt(),
        leafOffset = u64(bytes, 40),
        leafLength = u64(bytes, 48),
        dataOffset = u64(bytes, 56),
        internalCompression = compressionOf(u8(bytes, 97)),
        tileCompression = compressionOf(u8(bytes, 98)),
        minZoom = u8(bytes, 100),
        maxZoom = u8(bytes, 101),
        bounds = PmTilesBounds(
            west = i32(bytes, 102) / 1e7,
            south = i32(bytes, 106) / 1e7,
            east = i32(bytes, 110) / 1e7,
            north = i32(bytes, 114) / 1e7,
        ),
        tileType = when (u8(bytes, 99)) {
            1 -> PmTilesTileType.Mvt
            2 -> PmTilesTileType.Png
            3 -> PmTilesTileType.Jpeg
            4 -> PmTilesTileType.Webp
            5 -> PmTilesTileType.Avif
            6 -> PmTilesTileType.MapLibreVector
            else -> PmTilesTileType.Other
        },
        tileCount = u64(bytes, 72),
    )
}

/** Inflates a PMTiles payload according to its declared [compression]; None passes through unchanged, others than None/Gzip throw. */
public fun decompressPmTiles(raw: ByteArray, compression: PmTilesCompression): ByteArray =
    when (compression) {
        PmTilesCompression.None -> raw
        PmTilesCompression.Gzip -> {
            val sink = Buffer()
            GzipSource(Buffer().write(raw)).use { sink.writeAll(it) }
            sink.readByteArray()
        }
        else -> throw PmTilesException("Unsupported compression: $compression")
    }

/**
 * Decodes a PMTiles v3 directory into entries with absolute tile-data offsets.
 *
 * Wire layout: uvarint count, then four columns in order — deltaed tile-ids, run-lengths, lengths,
 * offsets — each [count] long. In the offset column a non-zero value is the offset plus one; a zero
 * not at the start repeats the previous entry's offset plus its length (a contiguous run), while a
 * zero at the start means offset 0. Entries are returned ascending by tile-id (see [findDirectoryEntry]).
 */
@Suppress("CyclomaticComplexMethod") // mirrors the column wire layout; splitting obscures it
public fun parsePmTilesDirectory(raw: ByteArray, compression: PmTilesCompression): List<DirectoryEntry> {
    val data = decompressPmTiles(raw, compression)
    val reader = VarintReader(data)
    val count = reader.read()
    if (count <= 0L) return emptyList()
    // Every entry takes at least one byte in each of the four columns.
    if (count > data.size / DirectoryColumns) {
        throw PmTilesException("PMTiles directory is truncated")
    }
    val number = count.toInt()

    val tileIds = LongArray(number)
    var id = 0L
    for (i in 0 until number) {
        id += reader.read()
        tileIds[i] = id
    }
    val runLengths = IntArray(number) { reader.read().toInt() }
    val lengths = IntArray(number) { reader.read().toInt() }
    val offsets = LongArray(number)
    for (i in 0 until number) {
        val value = reader.read()
        offsets[i] = when {
            value != 0L -> value - 1
            i == 0 -> 0
            else -> offsets[i - 1] + lengths[i - 1]
        }
    }
    return ArrayList<DirectoryEntry>(number).apply {
        for (i in 0 until number) {
            if (lengths[i] <= 0) throw PmTilesException("PMTiles entry has no data")
            add(DirectoryEntry(tileIds[i], offsets[i], lengths[i], runLengths[i]))
        }
    }
}

/**
 * Finds the entry covering [tileId] in a tile-id-[ascending][parsePmTilesDirectory] [entries], or null.
 * Binary search over the entries' tile-id runs.
 */
public fun findDirectoryEntry(entries: List<DirectoryEntry>, tileId: Long): DirectoryEntry? {
    var low = 0
    var high = entries.lastIndex
    while (low <= high) {
        val mid = (low + high) ushr 1
        val entry = entries[mid]
        when {
            tileId < entry.tileId -> high = mid - 1
            tileId < entry.tileId + entry.runLength -> return entry
            else -> low = mid + 1
        }
    }
    return null
}

public fun compressionOf(value: Int): PmTilesCompression = when (value) {
    1 -> PmTilesCompression.None
    2 -> PmTilesCompression.Gzip
    3 -> PmTilesCompression.Brotli
    4 -> PmTilesCompression.Zstd
    else -> PmTilesCompression.Unknown
}

/**
 * The PMTiles v3 tile-id for ([zoom], [x], [y]): a zoom base offset plus a Hilbert index, so tiles that
 * are close in space land near each other in the archive.
 */
@Suppress("MagicNumber") // bit-twiddling constants are the point
public fun tileId(zoom: Int, x: Long, y: Long): Long {
    require(zoom in 0..26) { "zoom must be within 0..26, was $zoom" }
    val size = 1 shl zoom
    require(x in 0 until size) { "x must be within 0 until $size at zoom $zoom, was $x" }
    require(y in 0 until size) { "y must be within 0 until $size at zoom $zoom, was $y" }
    var baseId = 0L
    for (z in 0 until zoom) baseId += 1L shl (2 * z)
    return baseId + hilbertIndex(size, x.toInt(), y.toInt())
}

// Accumulated in Long: the step * step products exceed Int at high zooms.
@Suppress("MagicNumber")
private fun hilbertIndex(size: Int, startX: Int, startY: Int): Long {
    var x = startX
    var y = startY
    var d = 0L
    var s = size / 2
    while (s > 0) {
        val rx = if ((x and s) != 0) 1 else 0
        val ry = if ((y and s) != 0) 1 else 0
        d += s.toLong() * s * ((3 * rx) xor ry)
        // rotate the quadrant
        if (ry == 0) {
            if (rx == 1) {
                x = size - 1 - x
                y = size - 1 - y
            }
            val tmp = x
            x = y
            y = tmp
        }
        s /= 2
    }
    return d
}

private fun hasMagic(bytes: ByteArray): Boolean {
    val magic = PmTilesMagic.encodeToByteArray()
    return bytes.size >= magic.size && magic.indices.all { bytes[it] == magic[it] }
}

private fun u8(buffer: ByteArray, position: Int): Int = buffer[position].toInt() and 0xFF

@Suppress("MagicNumber")
private fun u64(buffer: ByteArray, position: Int): Long {
    var value = 0L
    repeat(8) { index -> value = value or ((buffer[position + index].toLong() and 0xFF) shl (8 * index)) }
    return value
}

@Suppress("MagicNumber") // the four byte shifts are the format
private fun i32(buffer: ByteArray, position: Int): Int {
    var value = 0
    repeat(4) { index -> value = value or ((buffer[position + index].toInt() and 0xFF) shl (8 * index)) }
    return value
}
