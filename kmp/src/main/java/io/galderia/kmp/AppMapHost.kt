package io.galderia.kmp

import androidx.compose.runtime.Composable
import java.awt.Window
import org.maplibre.compose.desktop.ProvideMapPresentationHost
import org.maplibre.compose.desktop.rememberAwtComposeMapPresentationHost

/**
 * Desktop host bridge that provides a map presentation host backed by this AWT window to [content].
 */
@Composable
public fun AppMapHost(window: Window, content: @Composable () -> Unit) {
    // Maps composed inside content use the presentation host created for this window.
    ProvideMapPresentationHost(rememberAwtComposeMapPresentationHost(window), content)
}
