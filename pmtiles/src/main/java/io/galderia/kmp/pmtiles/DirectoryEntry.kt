/*
 * Covers tile-ids tileId until tileId+runLength; zero runLength points to a leaf directory.
 */
package io.galderia.kmp.pmtiles

public data class DirectoryEntry(
    val tileId: Long,
    val offset: Long,
    val length: Int,
    val runLength: Int,
)
