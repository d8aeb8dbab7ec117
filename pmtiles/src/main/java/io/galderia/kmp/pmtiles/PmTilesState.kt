package io.galderia.kmp.pmtiles

/** Load state of a local PMTiles archive. */
sealed interface PmTilesState {
    /** Item is currently loading. */
    data object Loading : PmTilesState

    /** Item is successfully loaded. */
    data class Loaded(val archive: PmTilesArchive) : PmTilesState

    /** Item failed to load. */
    data class Failed(val message: String, val cause: Throwable? = null) : PmTilesState
}
