package us.tornetix.jc3.link

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import us.tornetix.jc3.link.auth.BiometricAuthManager
import us.tornetix.jc3.link.navigation.AppNavigation
import us.tornetix.jc3.link.ui.theme.JC3LinkTheme

/**
 * MainActivity — single-activity, Compose-only entry point.
 *
 * Gates:
 *  - Biometric gate before any app content renders
 *  - DoD Notice & Consent Banner after the biometric gate
 *
 * Lifecycle:
 *  - onResume resets the auto-lock idle timer only while the session is live, so
 *    time spent in the background still counts toward the auto-lock.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws under the status/nav bars.
        enableEdgeToEdge()
        // Cancelling or declining either gate finishes the activity, and no app content is
        // composed until both flags are true.
        setContent {
            JC3LinkTheme {
                // rememberSaveable keeps both flags across rotation and other configuration
                // changes, so a passed gate is not shown again. A fresh launch starts both at
                // false.
                var biometricPassed by rememberSaveable { mutableStateOf(false) }
                // A killed process restores the flag but not the session behind it.
                if (!BiometricAuthManager.isAuthenticated()) biometricPassed = false
                // The when branches are checked in order, so the consent banner appears only after
                // biometricPassed is true.
                var consentAccepted by rememberSaveable { mutableStateOf(false) }

                when {
                    // Step 1 — biometric gate
                    !biometricPassed -> BiometricGateScreen(
                        onAuthSuccess = { biometricPassed = true },
                        onCancel = { finish() }
                    )

                    // Step 2 — DoD Notice & Consent Banner; must be explicitly
                    // accepted before any app content is shown.
                    !consentAccepted -> DoDConsentBanner(
                        onAccept = { consentAccepted = true },
                        onDecline = { finish() }
                    )

                    // All security gates passed — launch main navigation.
                    else -> {
                        // Seed the auto-lock timer before showing app content.
                        BiometricAuthManager.touchActivity()
                        AppNavigation()
                    }
                }
            }
        }
    }

    /**
     * This also runs right after the first onCreate, before either gate is passed.
     */
    override fun onResume() {
        super.onResume()
        // Reset the idle timer on return, unless the session lapsed in the background.
        if (BiometricAuthManager.isAuthenticated()) BiometricAuthManager.touchActivity()
    }

    /** Any touch or key press counts as activity for the auto-lock timer. */
    override fun onUserInteraction() {
        super.onUserInteraction()
        BiometricAuthManager.touchActivity()
    }
}
