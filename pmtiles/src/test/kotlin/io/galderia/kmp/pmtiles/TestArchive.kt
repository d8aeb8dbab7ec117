/*
 * Builds an in-memory PMTiles v3 archive for the reader tests. Each distinct tile text is gzipped
 * into the data section once, and equal neighbours are folded into one run. The entries are split
 * into a root directory, holding tile 0 and a pointer, and one leaf directory holding the zoom-1
 * entries. The header, root, leaf and data are then joined in the order their header offsets
 * assume.
 */
package io.galderia.kmp.pmtiles

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPOutputStream

/** Tile texts of the test archive in tile-id order; 1/0/0 and 1/0/1 share one run, 1/1/0 is absent. */
internal val testTiles: Map<Triple<Int, Long, Long>, String> = linkedMapOf(
    Triple(0, 0L, 0L) to "world",
    Triple(1, 0L, 0L) to "west",
    Triple(1, 0L, 1L) to "west",
    Triple(1, 1L, 1L) to "south-east",
)

internal fun gzip(bytes: ByteArray): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()

/** A PMTiles v3 archive of [testTiles]: gzip directories and tiles, zoom 1 behind one leaf directory. */
internal fun writeTestArchive(): ByteArray {
    val data = ByteArrayOutputStream()
    val entries = mutableListOf<LongArray>() // tile id, run length, length, offset
    var previous: String? = null
    for ((zxy, text) in testTiles) {
        // Equal texts are folded only when they are adjacent in tile-id order, which the linked
        // map keeps.
        if (text == previous) {
            entries.last()[1]++
        } else {
            val tile = gzip(text.encodeToByteArray())
            // The offset is the amount of data written so far, relative to the data section.
            entries += longArrayOf(tileId(zxy.first, zxy.second, zxy.third), 1, tile.size.toLong(), data.size().toLong())
            data.write(tile)
        }
        previous = text
    }
    val leaf = directory(entries.drop(1))
    // Run length 0 marks the pointer to the leaf, keyed by the leaf's first id and placed at
    // offset 0 of the leaf section.
    val root = directory(listOf(entries[0], longArrayOf(entries[1][0], 0, leaf.size.toLong(), 0)))
    val header = ByteBuffer.allocate(PmTilesHeaderSize).order(ByteOrder.LITTLE_ENDIAN)
    // Seven magic bytes, then version 3 at byte 7.
    header.put("PMTiles".encodeToByteArray()).put(3)
    val leafOffset = PmTilesHeaderSize + root.size.toLong()
    // The root directory sits right after the 127-byte header; there is no metadata.
    header.putLong(PmTilesHeaderSize.toLong()).putLong(root.size.toLong()).putLong(0).putLong(0)
    header.putLong(leafOffset).putLong(leaf.size.toLong()).putLong(leafOffset + leaf.size).putLong(data.size().toLong())
    // 4 addressed tiles, 3 entries and 3 distinct contents.
    header.putLong(testTiles.size.toLong()).putLong(entries.size.toLong()).putLong(entries.size.toLong())
    header.put(1).put(2).put(2).put(1).put(0).put(1) // clustered, gzip, gzip, mvt, zooms 0..1
    // Degrees times ten million, i.e. -180, -85, 180, 85; the header bytes after these stay zero.
    header.putInt(-1_800_000_000).putInt(-850_000_000).putInt(1_800_000_000).putInt(850_000_000)
    return header.array() + root + leaf + data.toByteArray()
}

/** Varint columns of a directory, an offset written 0 when it follows the previous entry. */
private fun directory(entries: List<LongArray>): ByteArray {
    val out = ByteArrayOutputStream()
    // LEB128: 300 is written as 0xAC, then 0x02.
    fun varint(start: Long) {
        var value = start
        while (value >= 0x80) {
            out.write(((value and 0x7F) or 0x80).toInt())
            value = value ushr 7
        }
        out.write(value.toInt())
    }
    varint(entries.size.toLong())
    // Ids are written as deltas from the previous entry, the first one absolute.
    entries.forEachIndexed { i, entry -> varint(entry[0] - if (i == 0) 0 else entries[i - 1][0]) }
    entries.forEach { varint(it[1]) }
    entries.forEach { varint(it[2]) }
    entries.forEachIndexed { i, entry ->
        val follows = i > 0 && entry[3] == entries[i - 1][3] + entries[i - 1][2]
        // Offsets are written plus one, so that 0 can mean right after the previous entry.
        varint(if (follows) 0 else entry[3] + 1)
    }
    return gzip(out.toByteArray())
}
