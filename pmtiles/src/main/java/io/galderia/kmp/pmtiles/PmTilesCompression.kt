/*
 * Lists the compression schemes an archive can declare, with one value for its directories and
 * metadata and another for its tile payloads.
 */
package io.galderia.kmp.pmtiles

/** Compression declared for the directories/metadata or for tile payloads. */
public enum class PmTilesCompression {
    None,
    Gzip,

    /** Declared but not decodable; reported, not read. */
    Brotli,

    /** Declared but not decodable (see [Brotli]). */
    Zstd,
    Unknown,
}
