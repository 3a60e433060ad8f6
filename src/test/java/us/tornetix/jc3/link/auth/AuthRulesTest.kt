/*
 * Calls AdminAuthGate and [BiometricAuthManager] directly against the running MainActivity. Each
 * admin outcome is recorded in a list, so one test can check a sequence in order. Lockout, its
 * expiry, and which outcomes count as failures are checked through MAX_FAILED_ATTEMPTS and
 * LOCKOUT_DURATION_MS, not through fixed numbers.
 */
package us.tornetix.jc3.link.auth

import android.hardware.biometrics.BiometricPrompt
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.tornetix.jc3.link.AppDriver

/** AdminAuthGate and BiometricAuthManager's session rules, on the running MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest : AppDriver() {

    /**
     * JUnit makes a new instance per test, so the list starts empty each time.
     */
    private val outcomes = mutableListOf<String>()

    /**
     * Records "authorized" on success or the denial message; the settle lets the prompt open.
     */
    private fun requireAdminAuth() {
        AdminAuthGate.requireAdminAuth(activity, "Test action", { outcomes += "authorized" }) {
            outcomes += it
        }
        settle()
    }

    @Test
    fun adminPromptSucceedsOrIsDenied() {
        launch()
        // Passes the gate first, so its prompt is closed before the admin prompt opens.
        passPrompt()
        requireAdminAuth()
        passPrompt()
        requireAdminAuth()
        errorPrompt(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
        requireAdminAuth()
        errorPrompt(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE)
        // A pass, a user cancel and a hardware error give these three outcomes in this order.
        assertEquals(
            listOf("authorized", "Admin action cancelled", "Authentication required for admin actions"),
            outcomes
        )
    }

    @Test
    fun adminActionIsDeniedDuringLockout() {
        launch()
        failPrompt(BiometricAuthManager.MAX_FAILED_ATTEMPTS)
        requireAdminAuth()
        // The seconds count is computed from the remaining lockout, so any number is accepted.
        assertTrue(outcomes.single().matches(Regex("Account locked\\. Try again in \\d+ seconds\\.")))
    }

    @Test
    fun adminActionIsDeniedWithNoAuthenticator() {
        removeDeviceLock()
        launch()
        requireAdminAuth()
        assertEquals(listOf("No authentication method available on this device"), outcomes)
    }

    @Test
    fun lockoutEndsAfterItsDuration() {
        launch()
        failPrompt(BiometricAuthManager.MAX_FAILED_ATTEMPTS)
        // Advances the clock by exactly the lockout length before trying again.
        settle(Duration.ofMillis(BiometricAuthManager.LOCKOUT_DURATION_MS))
        click("Try again")
        passPrompt()
        assertTrue(texts().contains("Notice and Consent"))
    }

    @Test
    fun successResetsTheFailureCount() {
        launch()
        failPrompt(BiometricAuthManager.MAX_FAILED_ATTEMPTS - 1)
        passPrompt()
        // Success closed the earlier session, so a new prompt is opened for the last failure.
        BiometricAuthManager.authenticate(activity, {}, {})
        settle()
        failPrompt(1)
        // With the count reset this is one failure; without the reset it would be
        // MAX_FAILED_ATTEMPTS - 1 + 1, which locks out.
        assertFalse(BiometricAuthManager.isLockedOut())
    }

    @Test
    fun cancelIsNoFailure() {
        launch()
        failPrompt(BiometricAuthManager.MAX_FAILED_ATTEMPTS - 1)
        errorPrompt(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
        // Had the cancel counted, the failures would reach MAX_FAILED_ATTEMPTS and lock out.
        assertFalse(BiometricAuthManager.isLockedOut())
    }
}
