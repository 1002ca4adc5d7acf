package app.momentum.spaces

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import app.momentum.account.DeviceKeyGone
import app.momentum.design.tr
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * This phone's device key.
 *
 * The private half lives in the phone's hardware (Android Keystore, StrongBox when available) and
 * can only be used after a fingerprint / face / screen lock check. On Android 11+ it asks for
 * Class-3 biometrics (BIOMETRIC_STRONG) or the device credential; on Android 10 it uses the
 * biometric prompt with a cancel button.
 */
object DeviceKey {

    /**
     * Aliases are this prefix, originTag, "-", then userId reduced to letters, digits and '-' and
     * cut to 40 characters; originTag "web" with userId "a.b_c" gives "momentum-device-web-abc".
     */
    private const val PREFIX = "momentum-device-"

    /** The keystore alias for [userId] under [originTag]. */
    fun alias(originTag: String, userId: String): String =
        PREFIX + originTag + "-" + userId.filter { it.isLetterOrDigit() || it == '-' }.take(40)

    /**
     * Why adding a device key can't work on this phone right now, in one line — or `null` when it can.
     */
    fun problem(context: Context): String? {
        val kg = context.getSystemService(KeyguardManager::class.java)!!
        // A key that needs user authentication can't be generated without a secure lock screen, so
        // this check comes first.
        if (!kg.isDeviceSecure) return tr("Set a screen lock (PIN, pattern or password) on this phone first, then try again.")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null // BiometricManager only exists from Android 10
        val bm = context.getSystemService(BiometricManager::class.java)!!
        // If canAuthenticate throws, the phone is treated as unable to authenticate rather than
        // the error propagating.
        return when (runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
            else @Suppress("DEPRECATION") bm.canAuthenticate()
        }.getOrElse { return tr("This phone can't check a fingerprint, face or screen lock for Momentum right now.") }) {
            BiometricManager.BIOMETRIC_SUCCESS -> null
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> tr("Add a fingerprint or face in your phone's settings first, then try again.")
            else -> tr("This phone can't check a fingerprint, face or screen lock for Momentum right now.")
        }
    }

    fun exists(alias: String): Boolean = runCatching {
        // Any keystore failure reads as "no key".
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(alias)
    }.getOrDefault(false)

    fun delete(alias: String) {
        // Errors are swallowed, so deleting a missing alias is harmless.
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias) }
    }

    /** Generates this alias's key (replacing any previous one) and returns the public half, encoded. */
    fun create(context: Context, alias: String): ByteArray {
        // Deleting first means the new key always replaces any earlier one under this alias.
        delete(alias)
        val strongBox = context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        val pair = try {
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            kpg.initialize(spec(alias, strongBox)); kpg.generateKeyPair()
        } catch (e: StrongBoxUnavailableException) {
            val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            kpg.initialize(spec(alias, false)); kpg.generateKeyPair()
        }
        return pair.public.encoded
    }

    private fun spec(alias: String, strongBox: Boolean): KeyGenParameterSpec = KeyGenParameterSpec.Builder(
        alias, KeyProperties.PURPOSE_SIGN
    ).apply {
        setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
        setDigests(KeyProperties.DIGEST_SHA256)
        setUserAuthenticationRequired(true)
        // Enrolling a new fingerprint or face invalidates the key.
        setInvalidatedByBiometricEnrollment(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 means every single signature needs its own authentication.
            setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
        } else {
            // With -1, every use needs authentication, so the key only works through the prompt's
            // CryptoObject.
            @Suppress("DEPRECATION") setUserAuthenticationValidityDurationSeconds(-1)
        }
        if (strongBox) setIsStrongBoxBacked(true)
    }.build()

    /**
     * Prompts for a fingerprint / face (or the screen lock on Android 11+) and returns the signature
     * over [text], or null if the person backed out. Throws if the key it expected is gone.
     */
    suspend fun sign(context: Context, alias: String, text: String, title: String, subtitle: String): ByteArray? {
        val entry = runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getKey(alias, null)
        }.getOrNull() as? PrivateKey ?: throw DeviceKeyGone()
        val signature = Signature.getInstance("SHA256withECDSA")
        try {
            signature.initSign(entry)
        } catch (e: KeyPermanentlyInvalidatedException) { // the key can't be used any more
            delete(alias); throw DeviceKeyGone()
        }
        val cancel = CancellationSignal()
        // The signature only comes back once the phone's own authenticator is satisfied.
        val unlocked = suspendCancellableCoroutine<Signature?> { cont ->
            cont.invokeOnCancellation { cancel.cancel() }
            @Suppress("DEPRECATION") val builder = BiometricPrompt.Builder(context).setTitle(title).setSubtitle(subtitle)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
            } else {
                // On Android 10 the prompt can't be built without a negative button, and this
                // cancel resolves to null.
                @Suppress("DEPRECATION")
                builder.setNegativeButton(tr("Cancel"), context.mainExecutor) { _, _ -> if (cont.isActive) cont.resume(null) }
            }
            val prompt = builder.build()
            prompt.authenticate(BiometricPrompt.CryptoObject(signature), cancel, context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The callback can still fire after cancellation, and resuming twice would
                    // throw.
                    if (!cont.isActive) return
                    cont.resume(result.cryptoObject?.signature)
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (!cont.isActive) return
                    // Cancelling isn't a failure of the protocol, just the person not wanting to — return null, not an exception.
                    if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED) cont.resume(null)
                    else cont.resumeWithException(IllegalStateException(errString.toString()))
                }
            })
        } ?: return null
        // A null result means the person backed out.
        return try {
            // The key only signs after the prompt succeeds, so the data goes into the
            // authenticated Signature.
            unlocked.update(text.toByteArray(Charsets.UTF_8))
            unlocked.sign()
        } catch (e: KeyPermanentlyInvalidatedException) {
            delete(alias); throw DeviceKeyGone()
        }
    }
}
