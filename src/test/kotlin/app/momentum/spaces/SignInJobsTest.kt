/*
 * Exercises the signed-out start screen and the saved-session start through Compose tests against
 * a TestCore server, and calls AccountRepository's device sign-in directly with a software signer.
 * State that must exist before MainActivity's first health check is set up in TestWatcher rules
 * ordered ahead of the compose rule, chosen by test-method name. For fingerprint sign-in, one EC
 * key pair per test instance is enrolled in the core's device table, its private key is placed in
 * SoftKeyStore (a provider registered under the "AndroidKeyStore" name), and SessionVault records
 * the device. Assertions check both the screen text and what the core recorded: sessions,
 * challenges, requests and account lifecycle.
 */
package app.momentum.spaces

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.security.keystore.KeyGenParameterSpec
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.DeviceKeyGone
import app.momentum.account.DeviceRecord
import app.momentum.account.DeviceSignIn
import app.momentum.account.SessionState
import app.momentum.account.SessionVault
import app.momentum.stubs.StandInState
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStoreSpi
import java.security.SecureRandom
import java.security.Provider
import java.security.Security
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import app.momentum.stubs.DeviceKey as EnrolledKey

/** Start-screen jobs from a signed-out phone: password, fingerprint, service status, deletion, ID links. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    /**
     * Fresh core with no one signed in, so the app starts on the sign-in screen.
     */
    private val core = TestCore.fresh()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Re-read on every access, so a later lifecycle check sees the current record.
     */
    private val asha get() = core.read { it.userByMomentumId(TestCore.ASHA)!! }

    // What a test needs in place before MainActivity starts (its first health check runs at once).
    @get:Rule(order = 0)
    val beforeLaunch = object : TestWatcher() {
        // Order 0 makes this rule outer, so starting runs before the compose rule launches
        // MainActivity; other method names need no setup.
        override fun starting(description: Description) {
            when (description.methodName) {
                "switchedOffCapabilitySaysUnavailableUntilTryAgainFindsItBack" ->
                    core.read { it.capabilities["credentialRevocationV2"] = false }
                "savedDeviceOffersFingerprintAndHandsTheChallengeToTheBiometricPrompt" -> {
                    // The enrol, the key put and saveDevice must all happen before launch, since
                    // the screen offers fingerprint sign-in from the saved device record.
                    val device = enrol(asha.id)
                    SoftKeyStore.install().put(device.keyAlias, phoneKey.private)
                    SessionVault(app, BuildConfig.CORE_ORIGIN).saveDevice(device)
                }
            }
        }

        // Runs after every test; uninstall only removes the provider when SoftKeyStore's own is
        // registered.
        override fun finished(description: Description) = SoftKeyStore.uninstall()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * One P-256 key pair per test instance, shared by enrol, the key store and softSign so the
     * core's public key verifies the signatures.
     */
    private val phoneKey: KeyPair by lazy {
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    }

    // Puts this phone's public key in the stand-in, as turning on fingerprint sign-in (SEC-3) would.
    private fun enrol(userId: String): DeviceRecord {
        // Adds the public key to the core's device table under a new id, created now.
        val id = StandInState.newId()
        core.read { it.devices[id] = EnrolledKey(id, userId, "Test phone", phoneKey.public, it.now(), 0L) }
        val vault = SessionVault(app, BuildConfig.CORE_ORIGIN)
        // The alias comes from the same vault origin tag and user id the app uses, so the key put
        // in SoftKeyStore is found under it.
        return DeviceRecord(id, userId, TestCore.ASHA, DeviceKey.alias(vault.originTag, userId))
    }

    /**
     * An editable field found by its label text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * A clickable node found by its text.
     */
    private fun button(label: String) = compose.onNode(hasClickAction() and hasText(label))

    private fun typeSignIn(id: String, password: String) {
        // Waits until the screen reports it is ready before typing into both fields.
        compose.waitForText("Ready to sign in")
        field("Momentum ID").performTextInput(id)
        field("Password").performTextInput(password)
    }

    @Test // ST-2
    fun passwordSignInOpensTheShellAndAWrongPasswordIsRefusedOnScreen() {
        typeSignIn(TestCore.ASHA, "not the password")
        button("Sign in").performClick()
        compose.waitForText("That Momentum ID and password don't match. Check both and try again.")
        // A refused sign-in creates no session and leaves the vault empty.
        assertTrue(core.read { it.sessionsOf(asha.id).isEmpty() })
        assertNull(SessionVault(app, BuildConfig.CORE_ORIGIN).read())

        // Replacing the text avoids appending to the wrong password.
        field("Password").performTextReplacement(TestCore.ASHA_PASSWORD)
        button("Sign in").performClick()
        compose.waitForShell()
        val session = core.read { it.sessionsOf(asha.id).single() }
        // The session is tagged with the "spaces" interface and its token is the one the vault
        // saved.
        assertEquals("spaces", session.appInterface)
        assertEquals(session.token, SessionVault(app, BuildConfig.CORE_ORIGIN).read())
    }

    @Test // ST-3
    fun savedDeviceOffersFingerprintAndHandsTheChallengeToTheBiometricPrompt() {
        compose.waitForText("Ready to sign in")
        // The saved record fills in its Momentum ID, so the fingerprint button is offered at once.
        button("Sign in with fingerprint").performScrollTo().performClick()
        val prompt = waitForPrompt()
        assertEquals("Sign in to Spaces", prompt.title)
        assertEquals("Momentum ID ${TestCore.ASHA}", prompt.subtitle)
        // The stand-in handed out a challenge for this phone's device; nothing is signed before the prompt.
        val device = SessionVault(app, BuildConfig.CORE_ORIGIN).device()!!
        // Exactly one challenge was issued for this device and no login request has been sent yet.
        assertEquals(1, core.read { s -> s.challenges.values.count { it.deviceId == device.deviceId } })
        assertTrue(core.read { s -> s.requests.none { it.path == "/api/v2/auth/device/login" } })

        // Backing out of the prompt is no error: still signed out, and the key is kept.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        compose.waitForIdle()
        // Still on the sign-in screen, with the device record kept and no session made.
        compose.onNode(hasText("Sign in to Spaces")).assertExists()
        assertNotNull(SessionVault(app, BuildConfig.CORE_ORIGIN).device())
        assertTrue(core.read { it.sessionsOf(asha.id).isEmpty() })
    }

    // The prompt is handed over on the main looper once the challenge is back; compose's waitUntil doesn't idle it.
    private fun waitForPrompt(): BiometricPrompt {
        // Up to 150 rounds of idling, checking and a 100 ms sleep, about 15 seconds plus idle
        // time, before failing.
        repeat(150) {
            compose.waitForIdle()
            ShadowBiometricPrompt.getCurrentPrompt()?.let { return it }
            Thread.sleep(100)
        }
        error("No BiometricPrompt was shown.")
    }

    @Test // ST-3 (AccountRepository.signInWithDevice with a software key against the stand-in)
    fun deviceKeySignatureSignsInAndTheSessionCarriesTheDevice() = runBlocking {
        val device = enrol(asha.id)
        // A vault under its own origin, so this test's device and token stay apart from the app's
        // vault.
        val vault = SessionVault(app, "device-test").apply { saveDevice(device) }
        val repository = AccountRepository(CoreClient(core.origin), vault)
        // The lambda receives the text to sign and returns its signature.
        val outcome = repository.signInWithDevice(device) { text -> softSign(text) }
        assertEquals(DeviceSignIn.Done, outcome)
        // The repository's state becomes SignedIn with this account active.
        assertEquals(TestCore.ASHA, (repository.state.value as SessionState.SignedIn).account.activeId)
        val session = core.read { it.sessionsOf(asha.id).single() }
        // The server session carries the device id that signed in.
        assertEquals(device.deviceId, session.deviceId)
        assertEquals(session.token, vault.read())
    }

    @Test // ST-3: which failures drop the phone's key and which keep it
    fun deviceSignInDropsTheKeyOnlyWhenTheDeviceIsGone() = runBlocking {
        val device = enrol(asha.id)
        val vault = SessionVault(app, "device-test").apply { saveDevice(device) }
        val repository = AccountRepository(CoreClient(core.origin), vault)

        // Backed out of the prompt: nothing sent to log in, key kept.
        assertEquals(DeviceSignIn.Cancelled, repository.signInWithDevice(device) { null })
        assertTrue(core.read { s -> s.requests.none { it.path == "/api/v2/auth/device/login" } })
        assertNotNull(vault.device())

        // An expired challenge is retryable: key kept.
        val expired = repository.signInWithDevice(device) { text ->
            core.read { s -> val now = s.now(); s.clock = { now + StandInState.CHALLENGE_MS + 1 } }
            softSign(text)
        }
        // Puts the real clock back before the next case.
        core.read { it.clock = System::currentTimeMillis }
        assertTrue(expired is DeviceSignIn.Failed)
        assertNotNull(vault.device())

        // The phone's key no longer usable: forgotten.
        assertEquals(DeviceSignIn.KeyGone, repository.signInWithDevice(device) { throw DeviceKeyGone() })
        assertNull(vault.device())

        // The server no longer knows the device: forgotten.
        vault.saveDevice(device)
        core.read { it.devices.remove(device.deviceId) }
        assertEquals(DeviceSignIn.Removed, repository.signInWithDevice(device) { text -> softSign(text) })
        assertNull(vault.device())
        // None of these attempts left a session.
        assertTrue(core.read { it.sessionsOf(asha.id).isEmpty() })
    }

    private fun softSign(text: String): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(phoneKey.private)
            update(text.toByteArray(Charsets.UTF_8))
            sign()
        }

    @Test // ST-4
    fun switchedOffCapabilitySaysUnavailableUntilTryAgainFindsItBack() {
        // The capability was switched off before launch, so the first health check reports it
        // unavailable.
        compose.waitForText("Momentum ID sign-in isn't available on this server yet.")
        // Switches it back on so Try again finds it.
        core.read { it.capabilities["credentialRevocationV2"] = true }
        button("Try again").performScrollTo().performClick()
        compose.waitForText("Ready to sign in")
    }

    @Test // ST-7
    fun cancellingAPendingDeletionRestoresTheAccount() {
        // The TestCore.KABIR account starts with its deletion pending.
        typeSignIn(TestCore.KABIR, TestCore.KABIR_PASSWORD)
        button("Cancel account deletion").performScrollTo().performClick()
        button("Cancel deletion").performScrollTo().performClick()
        compose.waitForText("Deletion cancelled. Your account is being restored; sign in again in a minute.")
        // Cancelling sets the account's lifecycle back to active.
        assertEquals("active", core.read { it.userByMomentumId(TestCore.KABIR)!!.lifecycle })
    }

    @Test // ST-7: refusals say why and leave the deletion pending
    fun cancellingADeletionIsRefusedForAWrongPasswordOrAnAccountNotPending() {
        typeSignIn(TestCore.KABIR, "not the password")
        button("Cancel account deletion").performScrollTo().performClick()
        button("Cancel deletion").performScrollTo().performClick()
        compose.waitForText("That Momentum ID and password don't match. Check both and try again.")
        // A refused cancellation leaves the deletion pending.
        assertEquals("deletion_pending", core.read { it.userByMomentumId(TestCore.KABIR)!!.lifecycle })

        // An account that is not pending is refused with its own message.
        field("Momentum ID").performTextReplacement(TestCore.ASHA)
        field("Password").performTextReplacement(TestCore.ASHA_PASSWORD)
        button("Cancel deletion").performScrollTo().performClick()
        compose.waitForText("This account isn't waiting to be deleted, or its grace period has ended.")
        assertEquals("active", asha.lifecycle)
    }

    @Test // ST-8
    fun idWebsiteLinksOpenTheRegistrationAndAccountPages() {
        compose.waitForText("Ready to sign in")
        // The application shadow records started activities; nextStartedActivity takes the next
        // one.
        val started = shadowOf(compose.activity.application)
        button("New to Momentum? Create your Momentum ID").performScrollTo().performClick()
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // Opens a VIEW intent with the registration URL from BuildConfig.
            assertEquals(BuildConfig.ID_REGISTRATION_URL, it.dataString)
        }
        button("Forgot password or manage your ID").performScrollTo().performClick()
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // Then the account-page URL.
            assertEquals(BuildConfig.ID_ACCOUNT_URL, it.dataString)
        }
    }
}

/** Start jobs from a phone that already holds Asha's session. */
@RunWith(RobolectricTestRunner::class)
class SavedSessionJobsTest {
    /**
     * The core starts with a saved session for the test user.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA)
    /**
     * Kept so back() can restart the core on the same port the app was given.
     */
    private val port = core.port
    /**
     * Re-read on every access.
     */
    private val asha get() = core.read { it.userByMomentumId(TestCore.ASHA)!! }

    // ST-5 starts with the stand-in out of reach; it is back for every other test and after each.
    @get:Rule(order = 0)
    val reach = object : TestWatcher() {
        override fun starting(description: Description) {
            // Test-name prefixes pick the setup: "unreachable" stops the core before launch.
            if (description.methodName.startsWith("unreachable")) core.stop()
            // "ended" ends the user's sessions on the core, so the saved token is refused at
            // start.
            if (description.methodName.startsWith("ended")) core.read { it.endSessions(asha.id) }
        }

        // Restarts the core after every test if it is stopped.
        override fun finished(description: Description) = back()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun back() {
        // core.port throwing is taken as the core being stopped; it restarts on the saved port.
        if (runCatching { core.port }.isFailure) core.start(port)
    }

    @Test // ST-1
    fun savedSessionIsRestoredIntoTheShell() {
        compose.waitForShell()
        // A successful /api/me request for this user was recorded.
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/me" && it.status == 200 && it.userId == asha.id } })
    }

    @Test // ST-1: a saved session the server has ended
    fun endedSavedSessionFallsBackToSignInWithANotice() {
        compose.waitForText("You were signed out. Sign in again to continue.")
        compose.waitForText("Ready to sign in")
        // The ended session is removed from the vault.
        assertNull(SessionVault(ApplicationProvider.getApplicationContext(), BuildConfig.CORE_ORIGIN).read())
    }

    @Test // ST-5
    fun unreachableSessionReconnectsWithTryAgain() {
        compose.waitForText("Can't reach Momentum")
        // Brings the core back before Try again.
        back()
        compose.onNode(hasClickAction() and hasText("Try again")).performClick()
        compose.waitForShell()
        // The saved session is reused, so the user still has exactly one.
        assertEquals(1, core.read { it.sessionsOf(asha.id).size })
    }

    @Test // ST-5
    fun unreachableSessionSignedOutOnThisPhoneEndsItOnTheServer() {
        compose.waitForText("Can't reach Momentum")
        back()
        compose.onNode(hasClickAction() and hasText("Sign out on this phone")).performClick()
        compose.waitForText("You're signed out.")
        compose.onNode(hasText("Sign in to Spaces")).assertExists()
        // Signing out while reachable ends the session on the server and clears the vault.
        assertTrue(core.read { it.sessionsOf(asha.id).isEmpty() })
        assertNull(SessionVault(ApplicationProvider.getApplicationContext(), BuildConfig.CORE_ORIGIN).read())
    }

    @Test // ST-5: signing out while Momentum is still out of reach forgets the session on the phone anyway
    fun unreachableSessionSignedOutWhileStillOfflineIsForgottenOnThePhone() {
        // The core stays stopped for this whole test.
        compose.waitForText("Can't reach Momentum")
        compose.onNode(hasClickAction() and hasText("Sign out on this phone")).performClick()
        compose.waitForText(
            "Signed out on this phone. Momentum couldn't be reached, so the server session will expire on its own.",
        )
        // The vault is cleared even though the server was not reached.
        assertNull(SessionVault(ApplicationProvider.getApplicationContext(), BuildConfig.CORE_ORIGIN).read())
    }
}

/** Waits until the signed-in shell (its mode switcher) shows. */
private fun AndroidComposeTestRule<*, *>.waitForShell() =
    waitUntil(15_000) { onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }

/**
 * A software "AndroidKeyStore" provider for the host, where the phone's key store doesn't exist:
 * it holds the private keys a test puts in it and the secret keys the app makes, under their aliases.
 */
object SoftKeyStore {
    /**
     * One map for both kinds of key: private keys a test puts in and secret keys the app
     * generates, keyed by alias and cleared by install and uninstall.
     */
    val keys = HashMap<String, Key>()

    /**
     * Returns the map so the caller can put keys into it directly.
     */
    fun install(): MutableMap<String, Key> {
        keys.clear()
        // Any other "AndroidKeyStore" provider is removed and Soft inserted at position 1, the top
        // of the preference order; an already installed Soft is kept.
        if (Security.getProvider("AndroidKeyStore") !is Soft) {
            Security.removeProvider("AndroidKeyStore")
            Security.insertProviderAt(Soft(), 1)
        }
        return keys
    }

    fun uninstall() {
        keys.clear()
        // Removes the provider only if it is Soft.
        if (Security.getProvider("AndroidKeyStore") is Soft) Security.removeProvider("AndroidKeyStore")
    }

    private class Soft : Provider("AndroidKeyStore", "1.0", "Test key store") {
        init {
            // newInstance is overridden so the service builds its SPI directly instead of loading
            // the class by name.
            putService(object : Service(this, "KeyStore", "AndroidKeyStore", Spi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Spi()
            })
            // Registers one key generator service for each of AES and HmacSHA256.
            for (algorithm in listOf("AES", "HmacSHA256")) {
                putService(object : Service(this, "KeyGenerator", algorithm, Generator::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = Generator(algorithm)
                })
            }
        }
    }

    private class Generator(val algorithm: String) : KeyGeneratorSpi() {
        /**
         * Empty until init with a spec, so a key generated before that is stored under "".
         */
        var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        /**
         * Takes the alias from the KeyGenParameterSpec the app passes in.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        /**
         * Makes 32 random bytes under this generator's algorithm and stores them under the current
         * alias.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, algorithm).also { keys[alias] = it }
    }

    /**
     * A key store of keys only, backed by the shared map: no certificates, no passwords.
     */
    private class Spi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Any held alias reports the current time as its creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copy of the aliases, so later changes to the map don't affect it.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in keys
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in keys
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Load and store do nothing, so KeyStore.load(null) works and nothing outlasts the map.
         */
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
    }
}
