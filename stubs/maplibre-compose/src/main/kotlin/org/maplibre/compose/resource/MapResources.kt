// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.resource

/** Answers a resource URL with its bytes, or null to let the map read the URL itself. */
public fun interface MapResourceProvider {
    public fun load(url: String): ByteArray?
}

/** Rewrites a resource URL before the map reads it. */
public fun interface MapRequestInterceptor {
    public fun intercept(url: String): String
}
