/*
 * Gates an admin action behind a fresh authentication prompt and reports the outcome through one
 * of two callbacks. It first checks the shared lockout state in BiometricAuthManager. It then
 * tries a strong-biometric prompt bound to a Keystore-backed cipher. If strong biometrics are
 * absent or the cipher cannot be prepared, it shows a plain prompt with whatever authenticators
 * the device offers. The Keystore key is created lazily under one alias, and a cipher that fails
 * to initialize causes the key to be deleted and recreated once. Success only refreshes the shared
 * activity timestamp and does not change the session flag or failure count.
 */
package us.tornetix.jc3.link.auth

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Re-authentication gate for admin actions.
 * Uses BiometricPrompt with CryptoObject (Keystore-backed) for hardware-bound auth.
 * Every call forces a fresh biometric prompt — no sticky auth.
 */
object AdminAuthGate {

    private const val TAG = "JC3AdminAuth"
    /**
     * There is a single key under this alias, so deleting and regenerating under the same name
     * replaces the old key.
     */
    private const val KEYSTORE_ALIAS = "jc3_admin_gate_key"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * Forces a fresh BiometricPrompt before executing the callback.
     *
     * Uses BIOMETRIC_STRONG with a CryptoObject first (hardware-backed keystore), and falls
     * back to a standard prompt with the device's available authenticators otherwise.
     *
     * The action is denied while lockout is active or if no auth method is available.
     */
    fun requireAdminAuth(
        activity: FragmentActivity,
        actionLabel: String,
        onAuthorized: () -> Unit,
        onDenied: (String) -> Unit
    ) {
        if (BiometricAuthManager.isLockedOut()) {
            // Integer division truncates, so 4_500 ms left shows 4 seconds and 999 ms would show
            // 0; coerceAtLeast(1) keeps the message at 1 second or more.
            val secs = (BiometricAuthManager.remainingLockoutMs() / 1000).coerceAtLeast(1)
            onDenied("Account locked. Try again in $secs seconds.")
            return
        }

        // Callbacks run on the main thread, so onAuthorized and onDenied can touch UI directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val bm = BiometricManager.from(activity)

        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // Refreshes the inactivity clock that BiometricAuthManager.isAuthenticated checks,
                // so an admin re-auth also extends the login session.
                BiometricAuthManager.touchActivity()
                onAuthorized()
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Only user-initiated dismissals get the cancelled wording; lockout, hardware and
                // all other errors map to the generic message. onAuthenticationFailed is not
                // overridden, so a single rejected attempt leaves the prompt open and calls
                // neither callback.
                when (errorCode) {
                    BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                    BiometricPrompt.ERROR_USER_CANCELED -> onDenied("Admin action cancelled")
                    else -> onDenied("Authentication required for admin actions")
                }
            }
        }

        val biometricPrompt = BiometricPrompt(activity, executor, callback)

        // Try strong biometric with CryptoObject (hardware-bound)
        val strongBiometricAvailable = bm.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG
        ) == BiometricManager.BIOMETRIC_SUCCESS

        if (strongBiometricAvailable) {
            try {
                // Returns null without throwing when the key or cipher cannot be prepared; both
                // null and an exception fall through to the standard prompt below.
                val cipher = getCryptoObjectCipher()
                if (cipher != null) {
                    val promptInfo = BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Admin Action")
                        .setSubtitle(actionLabel)
                        .setDescription("Re-authenticate to perform this action")
                        .setNegativeButtonText("Cancel")
                        .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG
                        )
                        .build()
                    // Returning right after this call keeps the fallback prompt from also being
                    // shown.
                    biometricPrompt.authenticate(
                        promptInfo,
                        BiometricPrompt.CryptoObject(cipher)
                    )
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "CryptoObject unavailable, using standard auth")
            }
        }

        // Fallback: available authenticators without CryptoObject
        val allowedAuth = BiometricAuthManager.availableAuthenticators(activity)
        // Zero means availableAuthenticators found neither biometrics nor a device credential;
        // unlike BiometricAuthManager.authenticate, which treats that case as success, this path
        // denies the action.
        if (allowedAuth == 0) {
            onDenied("No authentication method available on this device")
            return
        }

        // No negative button is set because every nonzero result from availableAuthenticators
        // includes DEVICE_CREDENTIAL, and the builder rejects a negative button combined with it.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Admin Action")
            .setSubtitle(actionLabel)
            .setDescription("Re-authenticate to perform this action")
            .setAllowedAuthenticators(allowedAuth)
            .build()
        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * Gets or creates the Keystore key and returns a Cipher initialized for encryption
     * for use with BiometricPrompt CryptoObject.
     */
    private fun getCryptoObjectCipher(): Cipher? {
        // Without a key there is no cipher, and the caller then uses the prompt without a
        // CryptoObject.
        val secretKey = getOrCreateKey() ?: return null
        return try {
            val cipher = Cipher.getInstance(
                "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_CBC}/" +
                    "${KeyProperties.ENCRYPTION_PADDING_PKCS7}"
            )
            // Encrypt mode lets the Keystore generate the IV itself, so no IV needs to be supplied
            // or stored here.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey)
            cipher
        } catch (e: Exception) {
            // Key may have been invalidated — delete and re-create
            Log.w(TAG, "Cipher init failed, regenerating key")
            // Only one regeneration is attempted; a second failure returns null rather than
            // looping.
            deleteKey()
            val newKey = getOrCreateKey() ?: return null
            try {
                val cipher = Cipher.getInstance(
                    "${KeyProperties.KEY_ALGORITHM_AES}/${KeyProperties.BLOCK_MODE_CBC}/" +
                        "${KeyProperties.ENCRYPTION_PADDING_PKCS7}"
                )
                cipher.init(Cipher.ENCRYPT_MODE, newKey)
                cipher
            } catch (e2: Exception) {
                Log.w(TAG, "Cipher init failed after key regeneration")
                null
            }
        }
    }

    /** Creates or retrieves the Keystore AES key that requires biometric auth per operation. */
    private fun getOrCreateKey(): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            // The AndroidKeyStore instance must be loaded before any lookup, and it takes no
            // stream or password.
            keyStore.load(null)
            (keyStore.getKey(KEYSTORE_ALIAS, null) as SecretKey?) ?: run {
                val builder = KeyGenParameterSpec.Builder(
                    KEYSTORE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setKeySize(256)
                    .setUserAuthenticationRequired(true)

                // On releases before API 30 these parameters are not set, and only
                // setUserAuthenticationRequired applies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Require fresh auth every time (0 second timeout)
                    builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                }

                // Enrolling a new biometric invalidates the key, which then shows up as the cipher
                // init failure handled in getCryptoObjectCipher.
                builder.setInvalidatedByBiometricEnrollment(true)

                val spec = builder.build()
                val keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE
                )
                keyGenerator.init(spec)
                // generateKey also stores the key under the alias, so the next getOrCreateKey
                // finds it instead of generating again.
                keyGenerator.generateKey()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Keystore key generation failed")
            null
        }
    }

    /** Deletes the admin gate key from the Keystore. */
    private fun deleteKey() {
        try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
            keyStore.load(null)
            // Failures are only logged; if the entry survives, the following getOrCreateKey
            // returns that same key.
            keyStore.deleteEntry(KEYSTORE_ALIAS)
        } catch (e: Exception) {
            Log.w(TAG, "Keystore key deletion failed")
        }
    }
}
