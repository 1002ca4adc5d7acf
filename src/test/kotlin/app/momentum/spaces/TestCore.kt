package app.momentum.spaces

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import app.momentum.account.CoreClient
import app.momentum.account.Post
import app.momentum.account.SessionVault
import app.momentum.account.SocialClient
import app.momentum.stubs.CoreStandIn
import app.momentum.stubs.PhoneHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse

/**
 * The one Core stand-in of a test run. BuildConfig reads its origin once per class loader, so every
 * test that starts the app shares it; [fresh] resets it before MainActivity starts (call it from a
 * field initializer declared above the compose rule).
 */
object TestCore {
    val standIn: CoreStandIn = CoreStandIn().start().also {
        System.setProperty("momentum.core", it.origin)
        System.setProperty("momentum.watch", it.origin)
        PhoneHttp.install()
    }

    /** Back to the seed; with [signedInAs] (a Momentum ID) the phone already holds that user's session. */
    fun fresh(signedInAs: String? = null): CoreStandIn {
        standIn.reset()
        val app = ApplicationProvider.getApplicationContext<Context>()
        // On a phone the libraries' merged manifests start WorkManager; here the test host does.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // AndroidViewModelFactory keeps the first test's Application in a static; each test has a new one,
        // so without this every AndroidViewModel after the first test reads the old test's vault.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps each authority's folders in a static; each test has a new data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        if (signedInAs != null) {
            val token = standIn.read { it.openSession(it.userByMomentumId(signedInAs)!!).token }
            SessionVault(app, BuildConfig.CORE_ORIGIN).write(token)
        }
        return standIn
    }

    /** The [kind] posts that another person ([momentumId]) gets on Following, through the app's own client. */
    fun followingOf(momentumId: String, kind: String): List<Post> = runBlocking {
        val token = standIn.read { it.openSession(it.userByMomentumId(momentumId)!!).token }
        SocialClient(CoreClient(BuildConfig.CORE_ORIGIN)) { token }.timeline(kind, "following").posts
    }

    const val ASHA = "VNW-2048-AV-1001"
    const val ASHA_PASSWORD = "amber river morning 2048"
    const val DEV = "VNW-3051-DM-2002"
    const val MIRA = "VNW-4107-MJ-3003"
    const val KABIR = "VNW-5120-KS-4004"
    const val KABIR_PASSWORD = "last light before winter 5120"
}

/** Whether a node with [text] shows. */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()

/** Whether a text box still holds [text] (hasText matches a box's own text too): one that empties on sending isn't sent yet. */
fun ComposeTestRule.boxHolds(text: String) =
    onAllNodes(hasSetTextAction() and hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Waits (up to 15 s; the stand-in answers on other threads) until a node with [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(15_000) { shows(text, substring) }

/** Inbox › You › Settings, once the shell shows Inbox. */
fun AndroidComposeTestRule<*, *>.openSettings() {
    waitUntil(15_000) { onAllNodes(hasContentDescription("Inbox")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("Inbox").performClick()
    waitUntil(15_000) { onAllNodes(hasContentDescription("You")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("You").performClick()
    waitForText("Settings")
    onNodeWithText("Settings").performClick()
}

/** Explore › Search for [query], then opens the first result that reads [entry]. */
fun AndroidComposeTestRule<*, *>.openFromSearch(query: String, entry: String) {
    waitUntil(15_000) { onAllNodes(hasContentDescription("Explore")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("Explore").performClick()
    waitForText("Search")
    onAllNodesWithText("Search")[0].performClick()
    waitForIdle()
    onNode(hasSetTextAction()).performTextInput(query)
    waitForText(entry)
    onAllNodesWithText(entry)[0].performClick()
}

/** Makes [me] private, with follow requests from [newer] and then [older] (listed newest first). */
fun CoreStandIn.askToFollow(me: String, newer: String, older: String) = read { s ->
    s.users.getValue(me).private = true
    listOf(newer, older).forEachIndexed { i, who -> s.profiles.follows.remove(who to me); s.profiles.requests[who to me] = s.now() - i }
}

/**
 * In the open follow requests, Dev's (the newer, first) then Mira's: accepts Dev's and declines Mira's, each checked
 * in the stand-in and by its notice. (The sheet may still be rising: its buttons are pressed by their click action.)
 */
fun AndroidComposeTestRule<*, *>.acceptDevThenDeclineMira(core: CoreStandIn, me: String, dev: String, mira: String) {
    waitForText("@mira_joshi")
    onAllNodesWithText("Accept")[0].performSemanticsAction(SemanticsActions.OnClick)
    waitUntil(15_000) { waitForIdle(); core.read { it.profiles.follows(dev, me) && !it.profiles.requested(dev, me) } }
    waitForText("Dev Malhotra can now see your posts.")
    waitUntil(15_000) { !shows("@dev_malhotra") }
    onNodeWithText("Decline").performSemanticsAction(SemanticsActions.OnClick)
    waitUntil(15_000) { waitForIdle(); core.read { !it.profiles.requested(mira, me) } }
    waitForText("Request removed.")
    assertFalse(core.read { it.profiles.follows(mira, me) })
}
