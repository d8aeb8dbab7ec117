package io.galderia.kmp.pmtiles

/** The format of the tiles in a PMTiles archive. */
public enum class PmTilesTileType {
    Mvt,
    Png,
    Jpeg,
    Webp,
    Avif,
    MapLibreVector,
    /**
     * Fallback for any tile format not matched by the constants above.
     */
    Other,
}
