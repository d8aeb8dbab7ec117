package io.galderia.kmp.pmtiles

/** Load state of a remote PMTiles archive. */
sealed interface RemotePmTilesState {
    /** Item is currently loading. */
    data object Loading : RemotePmTilesState

    /** Item is successfully loaded. `archive.tile()` is a suspend function. */
    data class Loaded(val archive: PmTilesRemoteArchive) : RemotePmTilesState

    /** Item failed to load. */
    data class Failed(val message: String, val cause: Throwable? = null) : RemotePmTilesState
}
