package io.galderia.kmp

import androidx.compose.runtime.Immutable

/**
 * Geographic bounding box defined by west, south, east, and north edges in degrees.
 *
 * @param west Western edge longitude.
 * @param south Southern edge latitude.
 * @param east Eastern edge longitude.
 * @param north Northern edge latitude.
 */
@Immutable
data class MapBounds(
    val west: Double,
    val south: Double,
    val east: Double,
    val north: Double,
)
