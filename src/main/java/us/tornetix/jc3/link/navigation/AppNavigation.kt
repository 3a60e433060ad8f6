/*
 * Shows the app's content and replaces it with the biometric gate once the session lapses. While
 * the content is up, a coroutine polls [BiometricAuthManager.isAuthenticated] every
 * [SESSION_CHECK_MS] and flips a local flag when the check fails. A pass through the gate clears
 * the flag and brings the content back, which restarts the polling.
 */
package us.tornetix.jc3.link.navigation

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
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
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import us.tornetix.jc3.link.BiometricGateScreen
import us.tornetix.jc3.link.auth.BiometricAuthManager

/** How often the shown content re-checks the session for the auto-lock. */
private const val SESSION_CHECK_MS = 5_000L

/**
 * AppNavigation — the app's content once both gates pass.
 *
 * Auto-lock: when the session lapses (see [BiometricAuthManager.isAuthenticated]) the
 * biometric gate takes the content's place until the user authenticates again.
 */
@Composable
fun AppNavigation() {
    // Starts unlocked because this is composed only after both gates pass. The flag is only
    // remembered, so it survives recomposition but not activity recreation.
    var locked by remember { mutableStateOf(false) }
    // The gate takes the NavHost's place entirely, so the nav controller leaves composition. On
    // unlock a new controller starts again at "home".
    if (locked) {
        val activity = LocalContext.current as Activity
        BiometricGateScreen(onAuthSuccess = { locked = false }, onCancel = { activity.finish() })
    } else {
        // The effect is cancelled when locked turns true and launched anew each time the content
        // returns. A lapse is therefore seen up to 5 s late, and at once if the session is already
        // over.
        LaunchedEffect(Unit) {
            // Main's delay runs on the main looper's clock; Compose's own dispatcher has no delay.
            withContext(Dispatchers.Main) {
                while (BiometricAuthManager.isAuthenticated()) delay(SESSION_CHECK_MS)
            }
            // Runs only after the loop ends, which means the session check has returned false.
            locked = true
        }
        NavHost(rememberNavController(), startDestination = "home") {
            composable("home") { HomeScreen() }
        }
    }
}

/**
 * The single destination: a centred title on the theme's surface.
 */
@Composable
private fun HomeScreen() {
    Surface(Modifier.fillMaxSize()) {
        Box(contentAlignment = Alignment.Center) {
            Text("JC3 LINK", style = MaterialTheme.typography.headlineMedium)
        }
    }
}
