/*
 * Longitude and latitude pair, marked Immutable so Compose can treat instances as stable.
 */
package io.galderia.kmp

import androidx.compose.runtime.Immutable

@Immutable
data class MapPosition(val longitude: Double, val latitude: Double)
