/*
 * Holds predefined styles; Demo loads its style JSON from a remote URI.
 */
package io.galderia.kmp

object MapStyles {
    val Demo: MapStyle = MapStyle.Uri("https://demotiles.maplibre.org/style.json")
}
