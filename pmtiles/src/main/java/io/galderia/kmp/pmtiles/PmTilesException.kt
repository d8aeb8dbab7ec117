package io.galderia.kmp.pmtiles

/** Malformed or unreadable PMTiles data (bad magic/version, truncated, or unsupported compression). */
public class PmTilesException(message: String) : Exception(message)
