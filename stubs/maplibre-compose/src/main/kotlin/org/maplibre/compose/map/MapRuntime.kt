// A stand-in for MapLibre Compose (org.maplibre.compose): its served release lacks the API these libraries call.
package org.maplibre.compose.map

import org.maplibre.compose.resource.MapRequestInterceptor
import org.maplibre.compose.resource.MapResourceProvider

/** What the map reads its resources through: an optional provider and interceptor. */
public class MapRuntime internal constructor(
    public val resourceProvider: MapResourceProvider?,
    public val requestInterceptor: MapRequestInterceptor?,
) {
    public var isClosed: Boolean = false
        private set

    public fun close() {
        isClosed = true
    }
}

public class MapRuntimeOptions private constructor() {
    public companion object {
        public val standard: MapRuntimeOptions = MapRuntimeOptions()
    }
}

/** Sets the hooks of a runtime that [createMapRuntime] builds. */
public class MapRuntimeBuilder internal constructor() {
    internal var resourceProvider: MapResourceProvider? = null
    internal var requestInterceptor: MapRequestInterceptor? = null

    public fun setResourceProvider(provider: MapResourceProvider?) {
        resourceProvider = provider
    }

    public fun setRequestInterceptor(interceptor: MapRequestInterceptor?) {
        requestInterceptor = interceptor
    }
}

public fun createMapRuntime(options: MapRuntimeOptions, block: MapRuntimeBuilder.() -> Unit): MapRuntime {
    val builder = MapRuntimeBuilder().apply(block)
    return MapRuntime(builder.resourceProvider, builder.requestInterceptor)
}

/** The runtime of maps that are given none: no provider, no interceptor. */
internal val DefaultMapRuntime = MapRuntime(resourceProvider = null, requestInterceptor = null)
