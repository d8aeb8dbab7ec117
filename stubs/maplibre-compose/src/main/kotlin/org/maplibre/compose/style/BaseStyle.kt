// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.style

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject

/** The style a map loads: from a URL, or from JSON text. */
public sealed interface BaseStyle {
    public data class Uri(val uri: String) : BaseStyle

    public data class Json(val json: String) : BaseStyle {
        public constructor(builder: JsonObjectBuilder.() -> Unit) : this(buildJsonObject(builder).toString())
    }
}
