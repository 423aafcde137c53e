/*
 * Builds one dark Material3 color scheme from the palette and installs it with RrTypography
 * through MaterialTheme, so composables inside RrTheme read these values from
 * MaterialTheme.colorScheme and typography.
 */
package br.com.elvavio.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not named here keep darkColorScheme defaults; container tones step up from RrFundo through
 * RrSuperficie and RrSuperficie2 to RrSuperficie3.
 */
private val RrColorScheme = darkColorScheme(
    primary = RrCreme,
    onPrimary = RrAzul,
    primaryContainer = RrAzul,
    onPrimaryContainer = RrCreme,
    secondary = RrDourado,
    onSecondary = RrFundo,
    background = RrFundo,
    onBackground = RrTexto,
    surface = RrFundo,
    onSurface = RrTexto,
    surfaceVariant = RrSuperficie2,
    onSurfaceVariant = RrTextoSuave,
    error = RrErro,
    onError = RrFundo,
    outline = RrSuperficie3,
    outlineVariant = RrSuperficie2,
    // Tonalidades de superfície em degrau.
    surfaceContainer = RrSuperficie,
    surfaceContainerHigh = RrSuperficie2,
    surfaceContainerHighest = RrSuperficie3,
    surfaceContainerLow = RrSuperficie,
    surfaceContainerLowest = RrFundo,
)

/** Tema global: Material3 com paleta escura da marca + tipografia bundled. */
@Composable
fun RrTheme(content: @Composable () -> Unit) {
    // Content sees this scheme and typography only when it is called inside RrTheme.
    MaterialTheme(
        colorScheme = RrColorScheme,
        typography = RrTypography,
        content = content,
    )
}
