package io.galderia.kmp

/**
 * Declaration order fixes each entry's ordinal, so reordering changes ordinal-based comparisons.
 */
enum class MapOrnaments {
    /** Show all ornaments. */
    All,

    /** Show attribution only. */
    Attribution,

    /** Hide all ornaments. */
    None,
}
