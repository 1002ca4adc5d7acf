package app.momentum.spaces

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.momentum.stubs.AppDevice
import app.momentum.stubs.DeviceKey
import app.momentum.stubs.Passkey
import app.momentum.stubs.StandInState
import java.io.ByteArrayOutputStream
import java.security.KeyPairGenerator
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Asha's account from the signed-in shell: sign-in keys and passkeys, her data, deleting the account. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * One timestamp per test, so the seeded times are fixed offsets from it.
     */
    private val now = System.currentTimeMillis()
    /**
     * This field is set up when the class is built, before the rule starts the activity, so the
     * seeded data is already there on first load.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { core ->
        ShellStart.prepare()
        val asha = ShellStart.ashaId
        core.read { s ->
            val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public
            // Created two days and last used one day before now, in StandInState.DAY units.
            val device = DeviceKey(StandInState.newId(), asha, "Pixel 8 Pro", key, now - 2 * StandInState.DAY, now - StandInState.DAY)
            s.devices[device.id] = device
            // Two passkeys, so removing one leaves exactly one for the final check.
            s.security.passkeys += Passkey(StandInState.newId(), asha, "Chrome on MacBook", "studio.momentum.example", now - 5 * StandInState.DAY, now - 3 * StandInState.DAY)
            s.security.passkeys += Passkey(StandInState.newId(), asha, "Safari on iPad", "library.momentum.example", now - 9 * StandInState.DAY, now - 4 * StandInState.DAY)
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one node has the text, or contains it when substring is set; unlike
     * onNodeWithText it never fails on zero or several matches.
     */
    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

    private fun described(desc: String) = compose.onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty()

    private fun shell() {
        // The Mode switcher description marks the shell as drawn; waitForIdle then lets pending
        // work settle before the first click.
        compose.waitUntil(15_000) { described("Mode switcher") }
        compose.waitForIdle()
    }

    /** Inbox › You › Settings › [page]. */
    private fun settings(page: String) {
        shell()
        compose.openSettings()
        compose.waitForText("Personal controls")
        // Scrolls first, since the entry may sit below the visible part of the settings list.
        compose.onNodeWithText(page).performScrollTo().performClick()
    }

    private fun yourAccount() {
        settings("Your account")
        // The Download my data text shows that the account page has loaded.
        compose.waitForText("Download my data")
    }

    /**
     * The text field inside whichever dialog is open, where the password goes.
     */
    private val dialogField get() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    @Test // SEC-4
    fun removingAKeyAndAPasskeyTakesThePassword() {
        shell()
        compose.onNodeWithContentDescription("Inbox").performClick()
        compose.waitUntil(15_000) { described("Sign-ins") }
        compose.onNodeWithContentDescription("Sign-ins").performClick()
        compose.waitForText("Pixel 8 Pro")
        val page = compose.listHolding("Pixel 8 Pro")
        // Scrolls the page list to the named entry, then clicks the Remove control that beside
        // pairs with that name.
        fun remove(name: String) {
            page.performScrollToNode(hasText(name))
            compose.beside("Remove", name).performClick()
        }
        remove("Chrome on MacBook")
        compose.waitForText("Remove Chrome on MacBook?")
        val confirm = compose.onNode(hasText("Remove") and hasClickAction() and hasAnyAncestor(isDialog()))
        // The confirm button stays disabled until a password is typed.
        confirm.assertIsNotEnabled()
        dialogField.performTextInput("amber river evening 2048")
        confirm.performClick()
        compose.waitForText("That password isn't right.")
        assertEquals(2, core.read { it.security.passkeys.size })
        dialogField.performTextReplacement(TestCore.ASHA_PASSWORD)
        confirm.performClick()
        // Only the chosen passkey disappears; the other stays listed.
        compose.waitUntil(15_000) { !shows("Chrome on MacBook") }
        assertTrue(shows("Safari on iPad"))

        // The device key goes through the same dialog; confirm is looked up again on each action,
        // so it finds the Remove button in this new dialog.
        remove("Pixel 8 Pro")
        compose.waitForText("Remove Pixel 8 Pro?")
        dialogField.performTextInput(TestCore.ASHA_PASSWORD)
        confirm.performClick()
        compose.waitUntil(15_000) { !shows("Remove Pixel 8 Pro?") }
        compose.waitForText("No devices yet.")
        core.read { s ->
            assertEquals(listOf("Safari on iPad"), s.security.passkeys.map { it.name })
            assertTrue(s.devices.isEmpty())
        }
    }

    @Test // SEC-8
    fun downloadMyDataPreparesTheZipAndSavesItWherePicked() {
        yourAccount()
        val request = compose.onNode(hasText("Request my data") and hasClickAction())
        // Request stays disabled until a password is entered.
        request.performScrollTo().assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("amber river evening 2048")
        request.performClick()
        compose.waitForText("That password isn't right.")
        compose.onNode(hasSetTextAction()).performTextReplacement(TestCore.ASHA_PASSWORD)
        request.performClick()
        compose.waitForText("Preparing your data…")
        // The app looks again every 4 s until the zip is ready.
        compose.waitUntil(15_000) { shows("Save the zip") }
        compose.onNode(hasText("Save the zip") and hasClickAction()).performScrollTo().performClick()
        // Save the zip starts an activity for a result, and the shadow records that request
        // instead of showing a picker.
        val shadow = shadowOf(compose.activity)
        compose.waitUntil(15_000) { shadow.peekNextStartedActivityForResult() != null }
        val asked = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.action)
        assertEquals("momentum-export.zip", asked.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The picked place: a document the test host keeps in memory.
        val picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Amomentum-export.zip")
        val written = ByteArrayOutputStream()
        // Writes to the picked Uri go into this in-memory stream, so the zip can be read back.
        shadowOf(compose.activity.contentResolver).registerOutputStream(picked, written)
        // Delivering RESULT_OK with the Uri on the UI thread plays the picker's answer back to the
        // activity.
        compose.runOnUiThread { shadow.callOnActivityResult(asked.requestCode, Activity.RESULT_OK, Intent().setData(picked)) }
        compose.waitForText("Saved. It expires on", substring = true)
        // single() also asserts that exactly one export job was made.
        val job = core.read { s -> s.account.exports.single() }
        // Reads every zip entry into a map from name to text; nextEntry gives null after the last
        // entry, which ends generateSequence.
        val entries = ZipInputStream(written.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        assertEquals(setOf("profile.json", "posts.json"), entries.keys)
        assertTrue(entries.toString(), "asha_verma" in entries.getValue("profile.json"))
        assertTrue(entries.toString(), "Sunrise from the library roof" in entries.getValue("posts.json"))
        // The bytes came through the export's own download path with status 200.
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/v2/account/exports/${job.id}/download" && it.status == 200 } })
    }

    @Test // SEC-9
    fun deletingTheAccountWithAFreshProofSignsOutEverywhere() {
        val asha = ShellStart.ashaId
        // A second session on another device, so the checks can count two sessions before the
        // deletion and none after.
        core.read { s -> s.openSession(s.users.getValue(asha), deviceLabel = "Galaxy Tab S9") }
        yourAccount()
        compose.waitForText("Delete my account…")
        compose.onNode(hasText("Delete my account…") and hasClickAction()).performScrollTo().performClick()
        compose.waitForText("Delete your account?")
        val delete = compose.onNode(hasText("Delete") and hasClickAction() and hasAnyAncestor(isDialog()))
        // Delete stays disabled until a password is typed.
        delete.assertIsNotEnabled()
        // A wrong password is refused as such, and Asha stays signed in.
        dialogField.performTextInput("amber river evening 2048")
        delete.performClick()
        compose.waitForText("That password isn't right.")
        // Two sessions and an active lifecycle show the wrong password changed nothing.
        assertTrue(core.read { s -> s.sessionsOf(asha).size == 2 && s.users.getValue(asha).lifecycle == "active" })
        dialogField.performTextReplacement(TestCore.ASHA_PASSWORD)
        // The deletion ends Asha's sessions: the shell's calls poll waits meanwhile, so its 401 can't
        // sign her out with its own notice before the deletion's shows.
        core.holding("/api/signals") {
            delete.assertIsEnabled().performClick()
            compose.waitForText("Your account will be deleted in 30 days", substring = true)
        }
        core.read { s ->
            val user = s.users.getValue(asha)
            assertEquals("deletion_pending", user.lifecycle)
            // deleteAfter must be more than 29 days past the test's start, in line with the 30-day
            // notice.
            assertTrue(user.deleteAfter > now + 29 * StandInState.DAY)
            assertTrue(s.sessionsOf(asha).isEmpty())
            // The deletion spent a proof; the password itself was only sent to reauth.
            assertTrue(s.requests.any { it.path == "/api/v2/account/reauth" && it.status == 200 })
            assertTrue(s.proofs.values.none { it.userId == asha })
        }
    }

    @Test // SEC-5
    fun myPhonesListsThisOneAndRemovesOthersThePasswordForASignedInOne() {
        val asha = ShellStart.ashaId
        // Seeds a tablet with its own open session and an old phone with no token; the block
        // returns the tablet's session token.
        val tablet = core.read { s ->
            val session = s.openSession(s.users.getValue(asha), deviceLabel = "Galaxy Tab S9")
            fun phone(id: String, name: String, token: String?) {
                s.app.devices[id] = AppDevice(id, asha, "secret-$id", name, "14", 34, "spaces", "1.0.0", 1, "sideload", now - 9 * StandInState.DAY, now - StandInState.DAY, token)
            }
            phone("DEV-TAB5-9XYZ", "Galaxy Tab S9", session.token)
            phone("DEV-MQTQ-G222", "Old Moto G", null)
            session.token
        }
        settings("Your devices")
        compose.waitForText("This phone")
        compose.waitForText("Old Moto G")
        assertTrue(shows("Galaxy Tab S9"))
        // This phone is the device whose token is neither null nor the tablet's, so its id is the
        // one this app registered.
        val here = core.read { s -> s.app.devices.values.single { it.token != null && it.token != tablet }.deviceId }
        assertTrue(shows(here))

        // Already signed out: no password.
        compose.onNodeWithContentDescription("Remove Old Moto G").performScrollTo().performClick()
        compose.waitForText("Remove Old Moto G?")
        // A device with no token gets a plain Remove with no password field.
        compose.onNode(hasText("Remove") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText("Old Moto G was removed.")

        compose.onNodeWithContentDescription("Remove Galaxy Tab S9").performScrollTo().performClick()
        compose.waitForText("Remove Galaxy Tab S9?")
        val signOut = compose.onNode(hasText("Sign out and remove") and hasClickAction())
        // Waits until the Sign out and remove button exists before checking that it is disabled.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Sign out and remove") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        signOut.assertIsNotEnabled()
        dialogField.performTextInput(TestCore.ASHA_PASSWORD)
        signOut.performClick()
        compose.waitForText("Galaxy Tab S9 was signed out and removed.")
        core.read { s ->
            assertEquals(listOf(here), s.app.devices.keys.toList())
            assertTrue(tablet !in s.sessions)
        }
    }

    @Test // SEC-6
    fun aboutThisPhoneShowsTheDeviceIdItRegisteredWith() {
        settings("About")
        compose.waitForText("Momentum device ID")
        compose.waitUntil(15_000) { core.read { s -> s.app.devices.isNotEmpty() } }
        val phone = core.read { s -> s.app.devices.values.single() }
        compose.waitForText(phone.deviceId)
        assertTrue(shows("Version ${BuildConfig.VERSION_NAME}", substring = true))
        assertEquals(ShellStart.ashaId, phone.userId)
        // The registered device carries the signed-in user's id and the app's build version name.
        assertEquals(BuildConfig.VERSION_NAME, phone.versionName)
    }

    @Test // SEC-10
    fun aRequiredPasswordResetCoversTheShellUntilCoreAnswersAgain() {
        val asha = ShellStart.ashaId
        shell()
        // Setting the flag after the shell is up means the account check made from Profile is
        // refused.
        core.read { s -> s.account.resetRequired += asha }
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("Reset your password")
        compose.onNodeWithText("Reset on the website").performClick()
        // The website button starts an ACTION_VIEW intent for BuildConfig.ID_ACCOUNT_URL, caught
        // by the application's shadow.
        val opened = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(BuildConfig.ID_ACCOUNT_URL, opened.dataString)
        // Not reset yet: the screen stays and says so.
        compose.onNodeWithText("I've reset it").performClick()
        compose.waitForText("Your password still needs to be reset.")
        core.read { s ->
            s.account.resetRequired -= asha
            s.users.getValue(asha).password = "a brand new passphrase 2048"
        }
        compose.onNodeWithText("I've reset it").performClick()
        compose.waitUntil(15_000) { !shows("Reset your password") }
        // The account path was asked exactly twice: refused with 403 while the flag was set, then
        // answered 200.
        val asked = core.read { s -> s.requests.filter { it.path == "/api/v2/account" }.map { it.status } }
        assertEquals(listOf(403, 200), asked)
    }

    @Test // SEC-11
    fun feedbackIsSentFromSettingsAndItsReplyShowsUnderMyFeedback() {
        val asha = ShellStart.ashaId
        settings("Send feedback")
        compose.waitForText("What is it about?")
        // The Button role check keeps the match to the Send button alone.
        val send = compose.onNode(hasText("Send") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))
        val field = compose.onNode(hasSetTextAction())
        // Clicks a category through its OnClick semantics action.
        fun choose(category: String) = compose.onNode(hasText(category) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        field.performTextInput("Let me pin a class to the top of My Uni.")
        // No category yet: nothing is sent.
        send.performScrollTo().performClick()
        compose.waitForText("Choose what it's about.")
        choose("Idea")
        send.performScrollTo().performClick()
        // The thanks text confirms the first report was sent.
        compose.waitForText("Thanks — we read every message.")
        choose("Bug")
        field.performTextInput("The timetable shows Monday twice.")
        send.performScrollTo().performClick()
        compose.waitUntil(15_000) { core.read { s -> s.feedback.reports.size } == 2 }
        val idea = core.read { s ->
            assertEquals(listOf("idea", "bug"), s.feedback.reports.map { it.category })
            // The first report records settings as the screen it was sent from.
            assertEquals("settings", s.feedback.reports[0].device?.optString("screen"))
            // The team answers the idea on its website.
            s.feedback.reports[0].apply { reply = "Pinning is on our list for next term."; status = "looking"; replyAt = now; replyUnread = true }
        }

        compose.onNode(hasText("My feedback") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Pinning is on our list for next term.")
        assertTrue(shows("The timetable shows Monday twice."))
        assertTrue(shows("Looking into it"))
        compose.waitUntil(15_000) { core.read { !idea.replyUnread } }
        assertEquals(asha, idea.userId)
    }
}
