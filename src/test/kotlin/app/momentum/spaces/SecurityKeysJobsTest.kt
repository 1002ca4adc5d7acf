/*
 * Drives three flows end to end under Robolectric: website sign-in approval, the fingerprint
 * sign-in offer, and app updates. Each class seeds its server state and device conditions in the
 * core initializer, before the compose rule starts MainActivity. Website sign-in begins with a raw
 * HTTP call that acts as the website, and the returned code is handed to the activity through its
 * launch intent. After each flow the tests prove what did and didn't happen by reading the
 * server's recorded requests, statuses and update reports. They also check local preferences,
 * cache files and the identity store.
 */
package app.momentum.spaces

import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import app.momentum.stubs.Release
import app.momentum.stubs.StandInState
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** What a website does to start a sign-in (not the app): its code and the number it shows. */
private fun websiteStartsSignIn(site: String, browser: String): JSONObject {
    // Posts a JSON body with product, name and browser to the QR start endpoint and parses the
    // whole reply, from which callers read the code. A non-2xx reply makes inputStream throw,
    // which fails the test while the class is being constructed.
    val http = URL(TestCore.standIn.origin + "/api/v2/auth/qr/start").openConnection() as HttpURLConnection
    http.requestMethod = "POST"
    http.doOutput = true
    http.setRequestProperty("Content-Type", "application/json")
    http.outputStream.use { it.write(JSONObject().put("product", "studio").put("name", site).put("browser", browser).toString().toByteArray()) }
    return JSONObject(http.inputStream.use { it.readBytes().decodeToString() })
}

/** A website sign-in reaches the app through the `approve` extra of the link its QR code holds. */
@RunWith(RobolectricTestRunner::class)
class WebsiteSignInJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }
    /**
     * Property initializers run in declaration order. This one must come after core and before
     * compose, because the rule's launch intent needs this code.
     */
    private val started = websiteStartsSignIn("Momentum Studio", "Chrome on Windows")

    /**
     * The scenario rule launches MainActivity with the code under MainActivity.APPROVE. The lambda
     * then pulls the launched activity out through onActivity so the compose rule can use it.
     */
    @get:Rule
    val compose = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(Intent(ShellStart.app, MainActivity::class.java).putExtra(MainActivity.APPROVE, started.getString("code"))),
    ) { rule -> var activity: MainActivity? = null; rule.scenario.onActivity { activity = it }; activity!! }

    /**
     * Checks for exact text without asserting, so it can be used inside waitUntil.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test // SEC-2
    fun theLinkOpensTheNumbersAndDenyingRefusesTheSignIn() {
        val code = started.getString("code")
        compose.waitForText("Sign in on Momentum Studio?")
        assertTrue(shows("Chrome on Windows"))
        // The server's record for this code; the screen must show its choices, and its number is
        // the correct one.
        val request = core.read { s -> s.security.qr.getValue(code) }
        // Every choice must be on screen, and the message names any choice that is missing.
        request.choices.forEach { assertTrue("$it", shows(it.toString())) }
        // Approving signs with this phone's fingerprint key, which it doesn't have yet.
        compose.onNode(hasText(request.number.toString()) and hasClickAction()).performClick()
        compose.waitForText("Turn on fingerprint sign-in on this phone first.")
        // The failed approval left the server's request pending.
        assertEquals("pending", core.read { request.status })
        compose.onNode(hasText("Deny") and hasClickAction()).performClick()
        compose.waitForText("Sign-in denied")
        // The UI can show the denial before the server records it, so the status is polled.
        compose.waitUntil(15_000) { core.read { request.status } == "denied" }
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(15_000) { !shows("Sign-in denied") }

        // Typed by hand from the Sign-ins page: a code too short to be one is not looked up.
        compose.onNodeWithContentDescription("Inbox").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Sign-ins")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Sign-ins").performClick()
        compose.onNode(hasText("Approve a website sign-in") and hasClickAction()).performClick()
        compose.waitForText("Type the code the website shows.")
        // Four characters, half the length of the eight-character form that the error message
        // describes.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("K7M4")
        compose.onNode(hasText("Continue") and hasClickAction()).performClick()
        compose.waitForText("A code has 8 letters and numbers, like K7M4-Q2PX.")
        // Only one lookup is on record, so the short typed code never reached the server.
        assertEquals(1, core.read { s -> s.requests.count { it.path == "/api/v2/auth/qr/look" } })
    }
}

/** A phone offered fingerprint sign-in again ("keys stay home"), with a screen lock and a strong biometric set up. */
@RunWith(RobolectricTestRunner::class)
class KeysStayHomeJobsTest {
    /**
     * Sets the offer-again flag and makes the shadowed KeyguardManager report a secure device. It
     * also makes BiometricManager allow strong biometrics or a device credential, so the
     * conditions for offering fingerprint sign-in hold at launch.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        ShellStart.prefs("momentum-security").edit().putBoolean("offer-again:${ShellStart.ashaId}", true).commit()
        shadowOf(ShellStart.app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(ShellStart.app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test // SEC-3
    fun theOfferNeedsANameThenGoesToTheKeyStoreAndNotNowEndsIt() {
        compose.waitForText("Turn on fingerprint sign-in?")
        val name = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        val turnOn = compose.onNode(hasText("Turn on") and hasClickAction())
        // Clearing the field first makes an empty name reach the validation message.
        name.performTextReplacement("")
        turnOn.performClick()
        compose.waitForText("Give this phone a name you'll recognise.")
        name.performTextInput("Asha's Pixel")
        turnOn.performClick()
        // The key is made in the phone's key store; this test host has none, so nothing is registered.
        compose.waitForText("This phone couldn't make a sign-in key", substring = true)
        core.read { s ->
            assertTrue(s.devices.isEmpty())
            // No device registration request went out either.
            assertFalse(s.requests.any { it.path == "/api/v2/devices" })
        }
        compose.onNode(hasText("Not now") and hasClickAction()).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Turn on fingerprint sign-in?")).fetchSemanticsNodes().isEmpty() }
        // Not now removes the flag outright instead of leaving it set.
        assertFalse(ShellStart.prefs("momentum-security").contains("offer-again:${ShellStart.ashaId}"))
    }
}

/** Momentum has published a newer Spaces than this phone runs. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    /**
     * A 65 536-byte payload, served as the release's download.
     */
    private val apk = ByteArray(64 * 1024) { (it * 31 % 251).toByte() }
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { core ->
        ShellStart.prepare()
        val installed = ShellStart.app.packageManager.getPackageInfo(ShellStart.app.packageName, 0).longVersionCode
        // The version code is one above the installed one, so the release counts as newer. The
        // false flag keeps it optional, unlike the required class below.
        core.read { s -> s.updates.releases += Release(StandInState.newId(), "spaces", installed + 1, "9.9.0", "Faster chats.", false, apk) }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test // SEC-7
    fun theOfferedUpdateIsDownloadedAndCheckedBeforeAndroidInstallsIt() {
        compose.waitForText("Update available")
        compose.onNode(hasText("Download") and hasClickAction()).performClick()
        // The file has the offered size and SHA-256, but the stand-in's release isn't a real app, so it
        // stops at the archive check, before Android's package installer.
        compose.waitForText("This file isn't an Android app. Nothing was installed.")
        val release = core.read { s -> s.updates.releases.single() }
        // In order of first appearance, the distinct report states must be exactly these three,
        // with no success state among them.
        compose.waitUntil(15_000) { core.read { s -> s.updates.reports.map { it.state }.distinct() } == listOf("notified", "downloading", "failed") }
        core.read { s ->
            assertTrue(s.updates.reports.all { it.releaseId == release.id })
            // The download endpoint answered 200, so the failure came after the file arrived.
            assertTrue(s.requests.any { it.path == "/api/v2/app/releases/${release.id}/apk" && it.status == 200 })
        }
        // No update- file is left in the cache after the failed check.
        assertTrue(ShellStart.app.cacheDir.listFiles().orEmpty().none { it.name.startsWith("update-") })
    }
}

/** Momentum requires a newer Spaces than this phone runs. */
@RunWith(RobolectricTestRunner::class)
class RequiredUpdateJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { core ->
        ShellStart.prepare()
        val installed = ShellStart.app.packageManager.getPackageInfo(ShellStart.app.packageName, 0).longVersionCode
        // Same newer version code, but with the flag set to true, which makes the update required;
        // the 2048-byte file won't pass as an app.
        core.read { s -> s.updates.releases += Release(StandInState.newId(), "spaces", installed + 1, "9.9.0", "", true, ByteArray(2048) { it.toByte() }) }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test // SEC-7
    fun aRequiredUpdateWallsTheAppUntilContinueForNow() {
        compose.waitForText("Update required")
        compose.onNode(hasText("Download update") and hasClickAction()).performClick()
        // Continue for now only appears once the download has failed.
        compose.waitForText("Continue for now")
        // The wall stays through the failed download, then lets the phone carry on for an hour.
        assertTrue(compose.onAllNodes(hasText("Update required")).fetchSemanticsNodes().isNotEmpty())
        compose.onNode(hasText("Continue for now") and hasClickAction()).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Update required")).fetchSemanticsNodes().isEmpty() }
        // Exactly one snooze key is stored, and it holds an end time in milliseconds.
        val snoozed = ShellStart.prefs("momentum-phone").all.filterKeys { it.startsWith("required-snooze-") }.values.single() as Long
        // 3 500 000 ms is about 58 minutes, which leaves margin for an hour-long snooze measured
        // after it was set.
        assertTrue(snoozed > System.currentTimeMillis() + 3_500_000L)
        // The failure is reported after the wall offers to carry on.
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.updates.reports.any { it.state == "failed" } } }
    }

    @Test // SEC-7
    fun signingOutFromTheWallWipesThisPhone() {
        // Internal id of the signed-in account, the key under which identity data is stored.
        val id = core.read { s -> s.userByMomentumId(TestCore.ASHA)!!.id }
        compose.waitForText("Update required")
        // Writes an identity entry once the wall is up, so that sign-out has something to clear.
        IdCardStore.write(ShellStart.app, id, "{}", byteArrayOf(1, 2, 3))
        compose.onNode(hasText("Sign out") and hasClickAction()).performClick()
        compose.waitForText("Sign in to Spaces")
        // Both parts of the stored pair read back as null, so signing out from the wall cleared
        // this account's entry.
        assertEquals(null to null, IdCardStore.read(ShellStart.app, id))
    }
}
