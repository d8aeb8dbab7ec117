/*
 * Tests the PMTiles reader against the archive from writeTestArchive, whose zoom-1 tiles sit
 * behind a leaf directory. The local archive is read from the whole byte array, and the remote one
 * through a range reader that records or refuses reads. The remaining tests cover tile ids, header
 * checks, directory decoding and decompression on their own.
 */
package io.galderia.kmp.pmtiles

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PmTilesArchiveTest {
    private val bytes = writeTestArchive()

    @Test
    fun localArchiveReadsHeaderAndTilesThroughTheLeafDirectory() {
        val archive = PmTilesArchive.open(bytes)
        assertEquals(0 to 1, archive.minZoom to archive.maxZoom)
        // Bounds come from the header's coordinates, stored as degrees times ten million.
        assertEquals(PmTilesBounds(-180.0, -85.0, 180.0, 85.0), archive.bounds)
        assertEquals(PmTilesTileType.Mvt, archive.tileType)
        assertEquals(PmTilesCompression.Gzip, archive.tileCompression)
        // Four addressed tiles, although 1/0/0 and 1/0/1 share one entry.
        assertEquals(4L, archive.tileCount)
        for ((zxy, text) in testTiles) {
            assertEquals(text, archive.tile(zxy.first, zxy.second, zxy.third)?.decodeToString())
        }
        // 1/1/0 is absent and zoom 2 is beyond maxZoom; both give null rather than an exception.
        assertNull(archive.tile(1, 1, 0))
        assertNull(archive.tile(2, 0, 0))
        assertTrue(archive.hasTile(1, 0, 1))
        assertFalse(archive.hasTile(1, 1, 0))
        assertFalse(archive.hasTile(2, 0, 0))
    }

    @Test
    fun remoteArchiveReadsOncePerDirectoryAndTile() = runBlocking<Unit> {
        val reads = mutableListOf<Pair<Long, Int>>()
        val archive = PmTilesRemoteArchive.open { offset, length ->
            reads += offset to length
            bytes.copyOfRange(offset.toInt(), offset.toInt() + length)
        }
        // Opening reads three ranges, the first being the header at offset 0.
        assertEquals(3, reads.size)
        assertEquals(0L to PmTilesHeaderSize, reads[0])
        assertEquals(4L, archive.tileCount)
        assertEquals("west", archive.tile(1, 0, 1)?.decodeToString())
        // The tile costs exactly one more read, so the directories read on opening are not fetched
        // again.
        assertEquals(4, reads.size)
        assertNull(archive.tile(1, 1, 0))
        assertFalse(archive.hasTile(2, 0, 0))
        // A missing tile and a zoom past maxZoom are answered without any read.
        assertEquals(4, reads.size)
    }

    @Test
    fun remoteArchiveRefusesNullAndShortReads() = runBlocking<Unit> {
        suspend fun failure(reader: PmTilesRangeReader) = runCatching { PmTilesRemoteArchive.open(reader) }.exceptionOrNull()
        // A reader answering null fails the open with PmTilesException.
        assertTrue(failure { _, _ -> null } is PmTilesException)
        // The header reads in full; the root directory comes back one byte short.
        assertTrue(failure { offset, length -> bytes.copyOfRange(offset.toInt(), offset.toInt() + if (offset == 0L) length else length - 1) } is PmTilesException)
        var served = 0
        val archive = PmTilesRemoteArchive.open { offset, length ->
            if (++served > 3) null else bytes.copyOfRange(offset.toInt(), offset.toInt() + length)
        }
        // The fourth read returns null, so opening succeeds and only the tile fetch fails;
        // assertThrows needs its own runBlocking because tile suspends.
        assertThrows(PmTilesException::class.java) { runBlocking { archive.tile(0, 0, 0) } }
    }

    @Test
    fun tileIdCountsZoomBasesAlongTheHilbertCurve() {
        val ids = listOf(tileId(0, 0, 0), tileId(1, 0, 0), tileId(1, 0, 1), tileId(1, 1, 1), tileId(1, 1, 0), tileId(2, 0, 0))
        // Ids count all tiles of lower zooms first, then follow the Hilbert curve within a zoom:
        // 1/0/0, 1/0/1, 1/1/1, 1/1/0.
        assertEquals(listOf(0L, 1L, 2L, 3L, 4L, 5L), ids)
        assertEquals(19_078_479L, tileId(12, 3423, 1763))
        // x = 2 is outside zoom 1's range of 0..1; zoom 27 is refused as well.
        assertThrows(IllegalArgumentException::class.java) { tileId(1, 2, 0) }
        assertThrows(IllegalArgumentException::class.java) { tileId(27, 0, 0) }
    }

    @Test
    fun headerRefusesShortForeignAndOtherVersions() {
        // A 100-byte header is too short, the second case breaks the magic at byte 0, and byte 7
        // carries the version, set here to 2.
        assertThrows(PmTilesException::class.java) { parsePmTilesHeader(bytes.copyOf(100)) }
        assertThrows(PmTilesException::class.java) { parsePmTilesHeader(bytes.copyOf().also { it[0] = 'X'.code.toByte() }) }
        assertThrows(PmTilesException::class.java) { parsePmTilesHeader(bytes.copyOf().also { it[7] = 2 }) }
    }

    @Test
    fun directoryDecodesDeltasRunsAndFollowingOffsets() {
        // Three entries: ids 5, 6, 9; runs 1, 2, 1; lengths 10, 20, 30; offsets 7, after, 100.
        val raw = byteArrayOf(3, 5, 1, 3, 1, 2, 1, 10, 20, 30, 8, 0, 101)
        // Ids are stored as the deltas 5, 1, 3. Offsets are stored plus one, with 0 meaning right
        // after the previous entry: 8 - 1 = 7, 7 + 10 = 17, 101 - 1 = 100.
        val entries = parsePmTilesDirectory(raw, PmTilesCompression.None)
        assertEquals(listOf(7L, 17L, 100L), entries.map { it.offset })
        assertEquals(listOf(5L, 6L, 9L), entries.map { it.tileId })
        // Id 7 falls in the run of entry 6, which covers 6 and 7; id 8 lies between that run and
        // entry 9.
        assertEquals(entries[1], findDirectoryEntry(entries, 7))
        assertNull(findDirectoryEntry(entries, 8))
        assertEquals(entries, parsePmTilesDirectory(gzip(raw), PmTilesCompression.Gzip))
        // Cutting off the last byte leaves the last offset unreadable.
        assertThrows(PmTilesException::class.java) { parsePmTilesDirectory(raw.copyOf(12), PmTilesCompression.None) }
    }

    @Test
    fun decompressionPassesNoneInflatesGzipAndRefusesTheRest() {
        val raw = "tile".encodeToByteArray()
        assertArrayEquals(raw, decompressPmTiles(raw, PmTilesCompression.None))
        assertArrayEquals(raw, decompressPmTiles(gzip(raw), PmTilesCompression.Gzip))
        for (compression in listOf(PmTilesCompression.Brotli, PmTilesCompression.Zstd, PmTilesCompression.Unknown)) {
            assertThrows(PmTilesException::class.java) { decompressPmTiles(raw, compression) }
        }
        // Codes 1 and 2 map to None and Gzip, and an unlisted code such as 9 becomes Unknown.
        assertEquals(listOf(PmTilesCompression.None, PmTilesCompression.Gzip, PmTilesCompression.Unknown), listOf(1, 2, 9).map(::compressionOf))
    }
}
