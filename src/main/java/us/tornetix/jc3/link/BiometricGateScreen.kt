/*
 * Shows a full-screen lock that starts a biometric prompt as soon as it enters composition and
 * again on each "Try again". [BiometricAuthManager] reports back through two callbacks: success
 * goes straight to [onAuthSuccess], and a failure message goes into local state, which this screen
 * shows in place of the default line. Cancel hands control to the caller and never touches the
 * manager.
 */
package us.tornetix.jc3.link

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import us.tornetix.jc3.link.auth.BiometricAuthManager

/**
 * BiometricGateScreen — the lock screen in front of all app content.
 *
 * Prompts through [BiometricAuthManager] as soon as it shows; lockout, messages and the
 * pass-through on a device without a lock are the manager's rules. The last failure message
 * stays on screen with a way to try again or to cancel.
 */
@Composable
fun BiometricGateScreen(onAuthSuccess: () -> Unit, onCancel: () -> Unit) {
    // setContent runs in the activity itself, so this is the prompt's host.
    val activity = LocalContext.current as FragmentActivity
    // A null value means no failure has been reported yet, so the default line shows. It is kept
    // across recompositions, not across activity recreation.
    var message by remember { mutableStateOf<String?>(null) }
    // Clears the old message first, so a stale failure does not stay on screen while a new prompt
    // is open. The same lambda serves the first prompt and the "Try again" button.
    val authenticate = {
        message = null
        BiometricAuthManager.authenticate(activity, onAuthSuccess) { message = it }
    }
    // Keyed on Unit, so the prompt opens once per entry into composition; the recompositions that
    // follow each message change do not prompt again.
    LaunchedEffect(Unit) { authenticate() }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.safeDrawingPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("JC3 LINK is locked", style = MaterialTheme.typography.headlineSmall)
            // Here a failure reported by the manager replaces the default text.
            Text(message ?: "Verify your identity to continue", textAlign = TextAlign.Center)
            Button(onClick = authenticate) { Text("Try again") }
            OutlinedButton(onClick = onCancel) { Text("Cancel") }
        }
    }
}
