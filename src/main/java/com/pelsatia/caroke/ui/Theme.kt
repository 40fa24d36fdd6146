/*
 * Wraps the given content in MaterialTheme with one fixed dark color scheme. Composables inside
 * read these brand colors through MaterialTheme.colorScheme, whatever the system light or dark
 * setting is.
 */
package com.pelsatia.caroke.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark-only brand palette; dynamic color is not used.
private val CarokeColors = darkColorScheme(
    primary = Color(0xFFE0457B),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF5A1D36),
    onPrimaryContainer = Color.White,
    background = Color(0xFF14121C),
    onBackground = Color(0xFFF2EEF7),
    surface = Color(0xFF14121C),
    onSurface = Color(0xFFF2EEF7),
    surfaceVariant = Color(0xFF242033),
    onSurfaceVariant = Color(0xFFB9B2C8),
)

@Composable
fun CarokeTheme(content: @Composable () -> Unit) {
    // Color roles not set in CarokeColors, such as secondary and error, keep darkColorScheme's
    // defaults.
    MaterialTheme(colorScheme = CarokeColors, content = content)
}
