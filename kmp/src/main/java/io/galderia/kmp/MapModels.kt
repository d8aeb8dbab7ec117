/*
 * Maps each MapStyle variant to the matching BaseStyle; JsonBuilder's lambda becomes
 * BaseStyle.Json.
 */
package io.galderia.kmp

import org.maplibre.compose.style.BaseStyle

internal fun MapStyle.toBaseStyle(): BaseStyle =
    when (this) {
        is MapStyle.Uri -> BaseStyle.Uri(url)
        is MapStyle.Json -> BaseStyle.Json(json)
        is MapStyle.JsonBuilder -> BaseStyle.Json(builder)
    }
