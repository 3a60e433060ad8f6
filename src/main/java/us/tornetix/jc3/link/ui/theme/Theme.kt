/*
 * Wraps every screen in MaterialTheme with the default Material 3 dark or light color scheme,
 * chosen by the system setting and reselected on recomposition when that setting changes.
 * Typography and shapes stay at Material's defaults.
 */
package us.tornetix.jc3.link.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * JC3LinkTheme — the Material 3 theme around every screen; follows the system's dark setting.
 */
@Composable
fun JC3LinkTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content
    )
}
