/*
 * Gates and runs a fingerprint or face check that guards My Uni. problem decides whether the phone
 * can offer the check. create makes an AES key under an alias that needs strong biometrics. check
 * loads that key, starts a cipher with it and shows a system prompt; only if the authenticated
 * cipher then encrypts a block does the check pass. A missing or invalidated key comes back as
 * Changed, so create must run again before the next check.
 */
package app.momentum.spaces

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import app.momentum.design.tr
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import java.security.KeyStore
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * My Uni's private fingerprint key.
 *
 * It requires strong biometrics, is invalidated when the enrolled fingerprint
 * set changes, and can be used afterwards only from `BiometricPrompt`'s
 * authenticated `CryptoObject`.
 */
internal object MyUniFingerprint {
    /**
     * Ok means the prompt succeeded and its cipher worked; Changed means the key is gone or
     * invalidated; UsePin covers the PIN button and cancellation.
     */
    sealed interface Result {
        data object Ok : Result
        data object UsePin : Result
        data object Changed : Result
        data class Problem(val message: String) : Result
    }

    /** Null when this phone can offer the fingerprint shortcut, otherwise the reason it can't. */
    fun problem(context: Context): String? {
        val keyguard = context.getSystemService(KeyguardManager::class.java)
        // A null KeyguardManager also counts as not secure, because the comparison with true
        // fails.
        if (keyguard?.isDeviceSecure != true)
            return tr("Set a screen lock and add a fingerprint or face in your phone's settings first.")

        // Before Q, the fingerprint hardware feature alone decides, so face hardware is not
        // considered there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) null
            else tr("This phone can't check a fingerprint or face for My Uni.")

        val biometrics = context.getSystemService(BiometricManager::class.java)
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                // From R the check asks for strong biometrics, the same class the key demands; on
                // Q the no-argument overload is used.
                biometrics!!.canAuthenticate(Authenticators.BIOMETRIC_STRONG)
            else
                biometrics!!.canAuthenticate()
        }.getOrElse {
            // A null service (through !!) or any thrown error returns straight out of problem with
            // the generic message.
            return tr("This phone can't check a fingerprint or face for My Uni.")
        }.let { status ->
            when (status) {
                BiometricManager.BIOMETRIC_SUCCESS -> null
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                    tr("Add a fingerprint or face in your phone's settings first.")
                else -> tr("This phone can't check a fingerprint or face for My Uni.")
            }
        }
    }

    fun create(alias: String) {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Any old key under the alias is removed first; a failed delete is ignored.
        runCatching { store.deleteEntry(alias) }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val specification = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // A timeout of 0 means every single use of the key needs a fresh strong-biometric
                // authentication.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
            }
            .build()
        generator.init(specification)
        generator.generateKey()
    }

    suspend fun check(context: Context, alias: String, title: String, subtitle: String): Result {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing alias, a key that is not a SecretKey, or a keystore error all end as Changed.
        val key = runCatching { keyStore.getKey(alias, null) as? SecretKey }.getOrNull()
            ?: return Result.Changed
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        try {
            // Initialising before the prompt brings out invalidation, such as after a new
            // fingerprint is enrolled, without bothering the user.
            cipher.init(Cipher.ENCRYPT_MODE, key)
        } catch (_: KeyPermanentlyInvalidatedException) {
            // The invalidated key is deleted, so a later check also returns Changed until create
            // runs again.
            runCatching { keyStore.deleteEntry(alias) }
            return Result.Changed
        } catch (_: Exception) {
            return Result.Problem(tr("This phone couldn't check your fingerprint. Use your PIN."))
        }

        // Cancelling the coroutine cancels this signal, which dismisses the prompt.
        val cancellation = CancellationSignal()
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancellation.cancel() }
            val builder = BiometricPrompt.Builder(context)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton(tr("Use PIN"), context.mainExecutor) { _, _ ->
                    if (continuation.isActive) continuation.resume(Result.UsePin)
                }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                builder.setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
            val prompt = builder.build()
            prompt.authenticate(
                BiometricPrompt.CryptoObject(cipher),
                cancellation,
                context.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        // Guards against resuming a continuation that was already cancelled or
                        // resumed.
                        if (!continuation.isActive) return
                        val authorised = runCatching {
                            // Encrypting one zero-filled 16-byte block shows that the key was
                            // really unlocked by this authentication; a null cipher or a thrown
                            // error makes this false.
                            result.cryptoObject?.cipher?.doFinal(ByteArray(16)) != null
                        }.getOrDefault(false)
                        continuation.resume(
                            if (authorised) Result.Ok
                            else Result.Problem(tr("This phone couldn't check your fingerprint. Use your PIN."))
                        )
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        if (!continuation.isActive) return
                        continuation.resume(
                            when (errorCode) {
                                // System and user cancellation both fall back to the PIN; any
                                // other error passes the platform's own message through.
                                BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
                                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> Result.UsePin
                                else -> Result.Problem(errString.toString())
                            }
                        )
                    }
                }
            )
        }
    }
}
