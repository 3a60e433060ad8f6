/*
 * Shows a full-screen notice with Accept and Decline buttons and holds no state of its own. What
 * either choice leads to is decided by the caller's callbacks.
 */
package us.tornetix.jc3.link

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * DoDConsentBanner — the notice and consent screen shown after the biometric gate.
 *
 * Nothing else shows until the user accepts; declining leaves the app.
 */
@Composable
fun DoDConsentBanner(onAccept: () -> Unit, onDecline: () -> Unit) {
    // The Surface fills the screen with the theme's background, so nothing drawn behind this
    // screen shows through.
    Surface(Modifier.fillMaxSize()) {
        // The 16 dp spacing applies between every child. The notice's weight with fill = false
        // lets it take only its own height when it fits, and shrink to the space the buttons leave
        // when it does not.
        Column(
            Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("Notice and Consent", style = MaterialTheme.typography.headlineSmall)
            // The notice scrolls on small screens; the buttons stay in view.
            Text(
                "This is a U.S. Government information system, for authorized use only. " +
                    "All use of it is monitored and recorded, and anything on it may be " +
                    "inspected and disclosed for any lawful Government purpose. " +
                    "By selecting Accept, you consent to these terms.",
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
            )
            // Both buttons stretch to full width, so they remain the same size whatever the length
            // of their labels.
            Button(onClick = onAccept, Modifier.fillMaxWidth()) { Text("Accept") }
            // An outlined button, so Decline reads as the secondary choice beside the filled
            // Accept.
            OutlinedButton(onClick = onDecline, Modifier.fillMaxWidth()) { Text("Decline") }
        }
    }
}
