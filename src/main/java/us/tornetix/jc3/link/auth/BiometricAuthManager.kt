/*
 * Holds process-wide login session and lockout state and drives the login prompt. authenticate
 * checks lockout, picks authenticators through availableAuthenticators, shows a BiometricPrompt,
 * and updates state through markSuccess or recordFailure. isAuthenticated combines the
 * authenticated flag with an inactivity check against lastActivityElapsed, which touchActivity
 * refreshes. All times come from elapsedRealtime, so wall-clock changes do not shift timeouts, and
 * a timestamp of zero means not set.
 */
package us.tornetix.jc3.link.auth

import android.os.SystemClock
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Biometric authentication gate with session management and lockout.
 * Prefers BIOMETRIC_STRONG; falls back to BIOMETRIC_WEAK, then DEVICE_CREDENTIAL.
 * Skips auth entirely if the device has no security lock.
 */
object BiometricAuthManager {

    private const val TAG = "JC3Auth"
    /**
     * The fifth failure counted starts the lockout; the counter resets only on success or when
     * isLockedOut sees the lockout expire.
     */
    const val MAX_FAILED_ATTEMPTS = 5
    /**
     * 300_000 ms is five minutes.
     */
    const val LOCKOUT_DURATION_MS = 300_000L

    /** Inactivity timeout before auth must be re-obtained. */
    const val INACTIVITY_TIMEOUT_MS = 900_000L // 15 minutes

    @Volatile private var authenticated = false
    /**
     * Zero means no activity has been recorded yet, and isInactivityExpired treats that as never
     * expired.
     */
    @Volatile private var lastActivityElapsed = 0L
    @Volatile private var failedAttempts = 0
    /**
     * Zero doubles as no lockout, which both isLockedOut and remainingLockoutMs check first.
     */
    @Volatile private var lockoutStartElapsed = 0L

    /** Returns true if user is authenticated AND session hasn't timed out. */
    fun isAuthenticated(): Boolean {
        if (!authenticated) return false
        // Expiry clears the flag, so a later touchActivity alone does not restore the session; a
        // new authenticate is needed.
        if (isInactivityExpired()) {
            revokeAuth()
            return false
        }
        return true
    }

    /** Update last activity timestamp. Call on user interaction. */
    fun touchActivity() {
        lastActivityElapsed = SystemClock.elapsedRealtime()
    }

    /** Revoke authentication. */
    fun revokeAuth() {
        authenticated = false
    }

    /** Returns true if the user is currently locked out due to too many failed attempts. */
    fun isLockedOut(): Boolean {
        if (lockoutStartElapsed == 0L) return false
        val elapsed = SystemClock.elapsedRealtime() - lockoutStartElapsed
        // Expiry is detected lazily on read, resetting both fields. For example, a lockout started
        // at 1_000_000 and checked at 1_300_000 has elapsed 300_000, so it unlocks.
        if (elapsed >= LOCKOUT_DURATION_MS) {
            lockoutStartElapsed = 0L
            failedAttempts = 0
            return false
        }
        return true
    }

    /** Returns remaining lockout time in milliseconds, or 0 if not locked out. */
    fun remainingLockoutMs(): Long {
        if (lockoutStartElapsed == 0L) return 0L
        val remaining = LOCKOUT_DURATION_MS - (SystemClock.elapsedRealtime() - lockoutStartElapsed)
        // Clamped so a caller reading just after expiry, before isLockedOut resets the start time,
        // gets 0 rather than a negative value.
        return if (remaining > 0) remaining else 0L
    }

    /**
     * Determines available authenticators for this device.
     */
    fun availableAuthenticators(activity: FragmentActivity): Int {
        val bm = BiometricManager.from(activity)
        // Checks from strongest to weakest and returns a bitmask; biometric results also include
        // DEVICE_CREDENTIAL, so the prompt offers the screen lock as an alternative.
        return when {
            bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_SUCCESS ->
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL

            bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS ->
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL

            bm.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) ==
                BiometricManager.BIOMETRIC_SUCCESS ->
                BiometricManager.Authenticators.DEVICE_CREDENTIAL

            else -> 0 // No security — skip auth
        }
    }

    /**
     * Presents a BiometricPrompt to authenticate the user.
     *
     * @param activity The FragmentActivity hosting the prompt.
     * @param onSuccess Called after successful authentication.
     * @param onFailure Called on authentication error or failure.
     */
    fun authenticate(
        activity: FragmentActivity,
        onSuccess: () -> Unit,
        onFailure: (String) -> Unit
    ) {
        if (isLockedOut()) {
            val secs = (remainingLockoutMs() / 1000).coerceAtLeast(1)
            onFailure("Too many attempts. Try again in $secs seconds.")
            return
        }

        val allowedAuth = availableAuthenticators(activity)

        // With no lock configured the user is logged in directly, and markSuccess sets the session
        // as if a prompt had succeeded.
        if (allowedAuth == 0) {
            Log.w(TAG, "No biometric or device credential available")
            markSuccess()
            onSuccess()
            return
        }

        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                markSuccess()
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Dismissals and timeouts do not count toward lockout; any other error does,
                // including errors the system reports for its own biometric lockout.
                when (errorCode) {
                    BiometricPrompt.ERROR_USER_CANCELED,
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_CANCELED,
                    BiometricPrompt.ERROR_TIMEOUT -> onFailure("Authentication cancelled")
                    else -> {
                        recordFailure()
                        if (isLockedOut()) {
                            val secs = (remainingLockoutMs() / 1000).coerceAtLeast(1)
                            onFailure("Account locked. Try again in $secs seconds.")
                        } else {
                            onFailure("Authentication failed. Please try again.")
                        }
                    }
                }
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // Each rejected attempt counts while the prompt stays open, but onFailure is
                // called only once the threshold is reached, for example on the fifth rejection.
                recordFailure()
                if (isLockedOut()) {
                    val secs = (remainingLockoutMs() / 1000).coerceAtLeast(1)
                    onFailure("Account locked. Try again in $secs seconds.")
                }
            }
        }

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Authenticate to access JC3")
            .setSubtitle("Verify your identity to continue")
            .setAllowedAuthenticators(allowedAuth)
            .build()

        val biometricPrompt = BiometricPrompt(activity, executor, callback)
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Clears any lockout entirely and starts the inactivity clock from now.
     */
    private fun markSuccess() {
        authenticated = true
        failedAttempts = 0
        lockoutStartElapsed = 0L
        lastActivityElapsed = SystemClock.elapsedRealtime()
    }

    private fun recordFailure() {
        // The count keeps rising past the threshold, so a further rejection in an open prompt
        // restarts the five-minute window.
        failedAttempts++
        if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
            lockoutStartElapsed = SystemClock.elapsedRealtime()
            Log.w(TAG, "Lockout triggered after $MAX_FAILED_ATTEMPTS failed attempts")
        }
    }

    private fun isInactivityExpired(): Boolean {
        if (lastActivityElapsed == 0L) return false
        // Expires once 900_000 ms have passed since the last recorded activity, for example
        // activity at 100_000 and a check at 1_000_000.
        return SystemClock.elapsedRealtime() - lastActivityElapsed >= INACTIVITY_TIMEOUT_MS
    }
}
