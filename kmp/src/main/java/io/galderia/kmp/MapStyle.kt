package io.galderia.kmp

import kotlinx.serialization.json.JsonObjectBuilder

/**
 * Map style source.
 *
 * The data subtypes provide structural equality and convenient [when] handling; the builder
 * variant compares by identity.
 */
sealed interface MapStyle {

    /** Load the style JSON from a remote URI, e.g. "https://tiles.example.com/style.json". */
    data class Uri(val url: String) : MapStyle

    /** Load the style JSON from an already-serialized JSON string. */
    data class Json(val json: String) : MapStyle

    /**
     * Build a style with kotlinx.serialization DSL.
     *
     * Equality is reference-based because the JSON builder is a lambda.
     */
    class JsonBuilder(
        val builder: JsonObjectBuilder.() -> Unit,
    ) : MapStyle
}
