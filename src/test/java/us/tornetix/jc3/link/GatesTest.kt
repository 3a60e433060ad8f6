/*
 * Drives the biometric gate, the consent banner and the auto-lock by playing prompt outcomes,
 * clicks and clock moves, then checks the screen texts or whether the activity is finishing. The
 * session is reset before each test, so every first launch opens on a prompting gate.
 */
package us.tornetix.jc3.link

import android.hardware.biometrics.BiometricPrompt
import android.os.SystemClock
import android.view.MotionEvent
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** The biometric gate, the consent banner and the auto-lock, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class GatesTest : AppDriver() {

    /**
     * Leaves the app on its home content with a fresh session.
     */
    private fun passBothGates() {
        launch()
        passPrompt()
        click("Accept")
    }

    @Test
    fun promptSuccessShowsTheConsentBanner() {
        launch()
        passPrompt()
        assertTrue(texts().contains("Notice and Consent"))
    }

    @Test
    fun fiveFailuresLockOutAndTryingAgainIsRefused() {
        launch()
        failPrompt(5)
        assertTrue(texts().contains("Account locked. Try again in 300 seconds."))
        click("Try again")
        // While locked out, "Try again" yields the manager's countdown message instead of a
        // working prompt.
        assertTrue(texts().any { it.startsWith("Too many attempts. Try again in") })
    }

    @Test
    fun promptCancelShowsItsMessageAndCancelFinishes() {
        launch()
        errorPrompt(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)
        assertTrue(texts().contains("Authentication cancelled"))
        click("Cancel")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deviceWithNoLockGoesStraightToTheBanner() {
        removeDeviceLock()
        launch()
        assertTrue(texts().contains("Notice and Consent"))
    }

    @Test
    fun acceptShowsTheContentAndDeclineFinishes() {
        passBothGates()
        assertEquals(listOf("JC3 LINK"), texts())
        // Closes the first scenario, so the relaunch creates a new activity.
        scenario.close()
        launch()
        passPrompt()
        click("Decline")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fifteenIdleMinutesLockTheContentUntilThePromptPasses() {
        passBothGates()
        // Looper time drives the 5 s session checks, so one of them finds the lapse.
        settle(Duration.ofMinutes(15))
        assertTrue(texts().contains("JC3 LINK is locked"))
        passPrompt()
        assertEquals(listOf("JC3 LINK"), texts())
    }

    @Test
    fun aTouchPutsTheLockOff() {
        passBothGates()
        // Ten minutes, then a touch, then ten more. Without the touch that would be 20 idle
        // minutes, beyond the 15 that lock in the test above; with it only 10 count.
        settle(Duration.ofMinutes(10))
        val now = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        settle(Duration.ofMinutes(10))
        assertEquals(listOf("JC3 LINK"), texts())
    }

    @Test
    fun fifteenMinutesAsleepInTheBackgroundLockOnReturn() {
        passBothGates()
        // Stops the activity. Its composition, and with it the session poll, is kept.
        scenario.moveToState(Lifecycle.State.CREATED)
        // Deep sleep moves elapsed time but not the looper's, so no session check runs meanwhile.
        ShadowSystemClock.simulateDeepSleep(Duration.ofMinutes(15))
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The looper clock stood still during the sleep, so the pending 5 s delay ends within this
        // settle and the check sees the lapse.
        settle(Duration.ofSeconds(5))
        assertTrue(texts().contains("JC3 LINK is locked"))
    }

    @Test
    fun rotationKeepsAPassedGateButARestoredProcessPromptsAgain() {
        launch()
        passPrompt()
        recreate()
        // Recreation keeps the static session, so the gate stays passed and the banner shows
        // again.
        assertTrue(texts().contains("Notice and Consent"))
        // Clearing the static fields stands for process death.
        resetSession() // a killed process comes back with a fresh session
        recreate()
        assertTrue(texts().contains("JC3 LINK is locked"))
    }

    private fun recreate() {
        scenario.recreate()
        // Recreation yields a new instance, which later reads must go through.
        scenario.onActivity { activity = it }
        settle()
    }
}
