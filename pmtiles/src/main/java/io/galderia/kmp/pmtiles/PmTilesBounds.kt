package io.galderia.kmp.pmtiles

/**
 * Geographic extent in degrees. The on-disk format keeps these as fixed-point int32 (degrees × 1e7);
 * this type holds them already converted to degrees, so callers work in map coordinates.
 */
public data class PmTilesBounds(
    public val west: Double,
    public val south: Double,
    public val east: Double,
    public val north: Double,
)
