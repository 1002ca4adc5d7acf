/*
 * Runs UI tests under Robolectric of the social features reached from MainActivity: timelines,
 * likes, saves and reposts, the composer, replies, moderation menus, search, activity and
 * organisation pages. Each test instance resets TestCore as the ASHA user in a property
 * initialiser, before the rule creates the activity, and seeds extra state through core.read. It
 * then drives the screen and checks both what shows and what the core recorded: posts, follows,
 * blocks and the requests it answered, with path and status. The top-level helpers find a post's
 * buttons by where they sit relative to its caption. The private until() idles the main thread
 * between checks so the app's coroutines and the answers to them can finish. Several tests wait
 * for one answer before the next tap, because a late answer could overwrite a card's newer state.
 */
package app.momentum.spaces

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextReplacement
import app.momentum.stubs.SocialPost
import app.momentum.stubs.OrgSocialPage
import app.momentum.stubs.ReelMedia
import app.momentum.stubs.StandInState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Unlike the exact match used in SignedInJobsTest, this matches substrings, so a caption's opening
 * words find the whole caption.
 */
private fun AndroidComposeTestRule<*, *>.shows(text: String) =
    onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

/** The action ([label], e.g. "Like") on the card of the post starting with [caption]: the nearest below it. */
private fun AndroidComposeTestRule<*, *>.actionOn(caption: String, label: String): SemanticsNodeInteraction {
    val text = onNodeWithText(caption, substring = true).fetchSemanticsNode().boundsInRoot
    val matcher = hasContentDescription(label)
    val nodes = onAllNodes(matcher).fetchSemanticsNodes()
    // Keeps the labelled nodes whose top is at or below the caption's bottom, with 1 px of slack,
    // and picks the one with the smallest top, the nearest below. For example, with the caption's
    // bottom at 300 and Like buttons with tops at 320 and 900, the one at 320 is picked.
    val i = nodes.withIndex().filter { it.value.boundsInRoot.top >= text.bottom - 1f }.minByOrNull { it.value.boundsInRoot.top }?.index
    // Stops the test with a readable message before the `i!!` below could throw.
    assertTrue("no $label under $caption", i != null)
    return onAllNodes(matcher)[i!!]
}

/** The "More options" button of the post whose caption starts with [caption]: the nearest above it, in its header. */
private fun AndroidComposeTestRule<*, *>.moreOn(caption: String): SemanticsNodeInteraction {
    val text = onNodeWithText(caption, substring = true).fetchSemanticsNode().boundsInRoot
    val matcher = hasContentDescription("More options")
    val nodes = onAllNodes(matcher).fetchSemanticsNodes()
    // Mirrors actionOn upward: it keeps "More options" nodes whose bottom is at or above the
    // caption's top (+1 px) and takes the one with the largest top, the closest above. With the
    // caption's top at 760 and menus at tops 100 and 700, the one at 700 is picked.
    val i = nodes.withIndex().filter { it.value.boundsInRoot.bottom <= text.top + 1f }.maxByOrNull { it.value.boundsInRoot.top }?.index
    assertTrue("no More options over $caption", i != null)
    return onAllNodes(matcher)[i!!]
}

// A tall phone, so a few cards show whole above the island.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp", shadows = [ShadowTestImageDecoder::class])
class SocialJobsTest {
    /**
     * JUnit creates the test instance before it applies rules, so this initialiser resets and
     * seeds the core before createAndroidComposeRule launches MainActivity.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val asha get() = ShellStart.ashaId
    /**
     * Looked up by a literal momentum id each time it's read; the `!!` fails the test if that
     * seeded user is missing.
     */
    private val dev get() = core.read { it.userByMomentumId("VNW-3051-DM-2002")!!.id }

    /**
     * Fetches the activity's SocialViewModel each time, so tests can wait on its loading flags and
     * not only on what's drawn.
     */
    private val social get() = ViewModelProvider(compose.activity)[SocialViewModel::class.java]

    /**
     * Reads the live post object each call; first() throws if no post's caption starts with
     * [caption], for example after it was deleted.
     */
    private fun post(caption: String) = core.read { s -> s.social.posts.values.first { it.caption.startsWith(caption) } }

    /** Waits until the stand-in holds [done]; the main thread runs meanwhile, so the app's coroutines go on. */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); done() }

    /** From a page of Settings back to its first page, out of Settings, then from the Profile tab to Home. */
    private fun backFromSettingsToHome() {
        // onLast takes the last Back node in tree order, the button of the Settings page that is
        // currently open.
        compose.onAllNodes(hasContentDescription("Back")).onLast().performClick()
        compose.waitForText("Your account")
        compose.onAllNodes(hasContentDescription("Back")).onLast().performClick()
        // The wait for "Personal controls" to vanish shows that Settings has closed and the
        // Profile tab is showing.
        compose.waitUntil(15_000) { !compose.shows("Personal controls") }
        // Back again: from the Profile tab to Home.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(15_000) { !compose.shows("@asha_verma") }
    }

    /**
     * Every test starts here: the feed's "For you" label means the shell is up, and the idle wait
     * lets its first loads settle.
     */
    private fun home() {
        compose.waitForText("For you")
        compose.waitForIdle()
    }

    @Test // SOC-1
    fun scopeChipsLoadTheFollowingAndDiscoverTimelines() {
        // Asha stops following Dev: her Following is her own posts, Discover adds Dev's public ones.
        core.read { it.profiles.follows.remove(asha to dev) }
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText("Sunrise from the library roof", substring = true)
        // Checked right after Following opens: Dev's post must be missing from it, not merely
        // still loading.
        assertFalse(compose.shows("Office hours move"))
        compose.onNodeWithText("Discover").performClick()
        compose.waitForText("Office hours move", substring = true)
        // Dev's followers-only post stays out of Asha's Discover now she doesn't follow him.
        assertFalse(compose.shows("Reading list for the break"))
    }

    @Test // SOC-5
    fun likeSaveAndRepostChangeTheCountsAndTheServer() {
        home()
        compose.onNodeWithText("Following").performClick()
        val sunrise = "Sunrise from the library roof"
        compose.waitForText(sunrise, substring = true)
        // Mira likes it, then reposts it, each after the card last heard from the server: the card shows her part
        // only once the server's answer to Asha's tap is in, so each tap waits for its answer before the next
        // (an answer that came after the next tap would put back the state from before it).
        val mira = core.read { it.userByMomentumId(TestCore.MIRA)!!.id }
        core.read { post(sunrise).likes[mira] = it.now() }
        compose.actionOn(sunrise, "Like").performClick()
        // runCatching turns the failing assert into false so until() can retry it. Once the Unlike
        // label shows "3", the card has taken the server's count, including Mira's like.
        until { runCatching { compose.actionOn(sunrise, "Unlike").assert(hasText("3")) }.isSuccess }
        core.read { post(sunrise).reposts[mira] = it.now() }
        compose.actionOn(sunrise, "Repost").performClick()
        until { runCatching { compose.actionOn(sunrise, "Undo repost").assert(hasText("2")) }.isSuccess }
        compose.actionOn(sunrise, "Save").performClick()
        // The save count isn't asserted; the wait is for both the server holding the save and the
        // card's label turning into Unsave.
        until { asha in post(sunrise).saves && runCatching { compose.actionOn(sunrise, "Unsave") }.isSuccess }
        // Dev's, Mira's and Asha's likes; Mira's and Asha's reposts.
        assertTrue(asha in post(sunrise).likes && asha in post(sunrise).reposts)
        compose.actionOn(sunrise, "Unlike").assert(hasText("3"))
        compose.actionOn(sunrise, "Undo repost").assert(hasText("2"))
    }

    @Test // SOC-5
    fun aDoubleTapOnAPostsPhotoLikesItOnceAndNothingWithTheSwitchOff() {
        val sunrise = "Sunrise from the library roof"
        // Her photo on Sunrise; no other post in her feed is liked by her, so an Unlike is Sunrise's.
        core.read { s ->
            post("Office hours move").likes.remove(asha)
            // Builds a 64×48 RGB PNG in memory with ImageIO, so the card has a real decodable
            // photo to double-tap.
            val png = java.io.ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }
            val m = ReelMedia(StandInState.newId(), asha, "image/png", "photo", png.toByteArray())
            s.reels.media[m.id] = m
            // Linking the media to Sunrise through postMedia is what makes its card show the photo
            // with the matched content description.
            s.reels.postMedia[post(sunrise).id] = listOf(m.id)
        }
        home()
        compose.onNodeWithText("Following").performClick()
        val photo = hasContentDescription("Photo or video from Asha Verma")
        compose.waitUntil(15_000) { compose.onAllNodes(photo).fetchSemanticsNodes().isNotEmpty() }
        // Mira likes it after the card was loaded, so the card shows 3 once the server's answer is in.
        val mira = core.read { it.userByMomentumId(TestCore.MIRA)!!.id }
        core.read { post(sunrise).likes[mira] = it.now() }
        // The double tap goes to the photo node itself, not to the Like button.
        compose.onNode(photo).performTouchInput { doubleClick() }
        until { asha in post(sunrise).likes && runCatching { compose.actionOn(sunrise, "Unlike").assert(hasText("3")) }.isSuccess }
        // A second double tap leaves it liked.
        compose.onNode(photo).performTouchInput { doubleClick() }
        // A plain idle wait is enough here because nothing should change; the assert after it
        // shows the second double tap didn't toggle the like off.
        compose.waitForIdle()
        compose.actionOn(sunrise, "Unlike").assert(hasText("3"))
        assertTrue(asha in post(sunrise).likes)
        // Unliked (Dev's like gone too, so 1 once the server answered), then with Settings' "Double-tap to like" off a double tap does nothing.
        core.read { post(sunrise).likes.remove(dev) }
        compose.actionOn(sunrise, "Unlike").performClick()
        until { asha !in post(sunrise).likes && runCatching { compose.actionOn(sunrise, "Like").assert(hasText("1")) }.isSuccess }
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("@asha_verma")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForText("Your Spaces")
        compose.onNodeWithText("Your Spaces").performClick()
        compose.switchBeside("Double-tap to like").performClick()
        backFromSettingsToHome()
        // After Settings closes, Following is reopened so a fresh card with the photo is on screen
        // for the last double tap.
        compose.onNodeWithText("Following").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(photo).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(photo).performTouchInput { doubleClick() }
        compose.waitForIdle()
        compose.actionOn(sunrise, "Like").assert(hasText("1"))
        // Both the card and the core show no new like, so with the setting off the double tap
        // never reached the server.
        assertFalse(asha in post(sunrise).likes)
    }

    @Test // SOC-5
    fun theReelCapsuleLikesTheFlowReelOnScreen() {
        // Neither reel is liked yet; the capsule's long press likes the one on screen.
        core.read { post("How a hash map grows").likes.remove(asha) }
        home()
        openMode("Flow")
        compose.waitForText("How a hash map grows", substring = true)
        // The capsule is matched by its Like description together with the Collapsed state, so an
        // expanded control with the same description doesn't count.
        val capsule = hasContentDescription("Like") and hasStateDescription("Collapsed")
        compose.waitUntil(15_000) { compose.onAllNodes(capsule).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(capsule).performTouchInput { longClick() }
        // Counts Flow posts liked by asha in the core; exactly one shows the long press liked a
        // single reel and not both.
        until { core.read { s -> s.social.posts.values.count { it.kind == "flow" && asha in it.likes } == 1 } }
        // After the like, the collapsed capsule's description changes to Liked.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Liked") and hasStateDescription("Collapsed")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test // SOC-3, SOC-4
    fun createAsksForTheTermsOnceThenPublishesTheDraft() {
        // Removing asha's accepted terms makes the composer ask for them again before it opens.
        core.read { it.social.terms.remove(asha) }
        home()
        compose.onNode(hasContentDescription("Create")).performClick()
        compose.waitForText("Agree")
        compose.onNodeWithText("Agree").performClick()
        // The terms entry keyed by asha must be present in the core, not just dismissed on screen.
        until { core.read { it.social.terms[asha] } != null }
        compose.waitForText("What's happening?")
        // A photo from the phone's picker (another app, so its answer is handed back here).
        val board = File(ShellStart.app.cacheDir, "shared-photos/board.png").apply {
            parentFile!!.mkdirs()
            val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
            // Fills each pixel with red x·4, green y·5 and blue 0x40, so pixels differ across the
            // image; at x=10, y=2 the value is 0x280A40.
            for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, (x * 4 shl 16) or (y * 5 shl 8) or 0x40)
            ImageIO.write(image, "png", this)
        }
        compose.onNodeWithText("Add a photo").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Robolectric records the intent the app started for a result instead of opening another
        // app; this takes that record.
        val asked = activity.nextStartedActivityForResult
        // ACTION_PICK_IMAGES is Android's photo picker action, so the tap asked the system picker
        // rather than the camera or a file browser.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, asked.intent.action)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Hands the picked file's content URI back to the activity as an RESULT_OK answer to the
        // request it made.
        activity.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(ShellStart.app, "app.momentum.spaces.photos", board)))
        // The thumbnail's "Edit photo 1" click label shows the app read the picked image into the
        // draft.
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabelled("Edit photo 1")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("Lab notes are up #cs201")
        compose.onNodeWithText("Post").performClick()
        until { core.read { s -> s.social.posts.values.any { it.caption == "Lab notes are up #cs201" && it.author == asha } } }
        compose.waitForText("Lab notes are up", substring = true)
        // It went out through the app's own encoding: one JPEG, kept by the stand-in and named by the post.
        val media = core.read { s -> s.reels.postMedia.getValue(post("Lab notes are up").id).map { s.reels.media.getValue(it) } }
        assertEquals(listOf("image/jpeg"), media.map { it.mime })
        // The first two bytes FF D8 are the JPEG start-of-image marker, so the PNG from the picker
        // was re-encoded before upload.
        assertTrue(media.single().data.take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))
    }

    /**
     * Counts only successful GETs of the posts endpoint, so each tab switch that fetches adds one.
     */
    private fun postsAsked() = core.read { s -> s.requests.count { it.method == "GET" && it.path == "/api/v2/social/posts" && it.status == 200 } }

    @Test // SOC-1
    fun followingPagesOnAndSavedListsWhatIsSavedByKind() {
        // 24 older notes from Asha, all saved: her Following holds 27 posts, her saved feed posts 25, 20 a page.
        core.read { s ->
            val t0 = s.now() - 3 * StandInState.DAY
            (1..24).forEach { n ->
                val p = SocialPost(StandInState.newId(), asha, "feed", "Earlier note %02d".format(n), "public", t0 + n * 60_000L, null, null, false)
                p.saves += asha
                s.social.posts[p.id] = p
            }
            // Office hours is saved as well, giving 25 saved feed posts: more than the 20 on a
            // page, so note 01 only arrives with a second page.
            s.social.posts.values.first { it.caption.startsWith("Office hours") }.saves += asha
        }
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText("Sunrise from the library roof", substring = true)
        // Note 01 isn't on the first page, so its later appearance proves paging happened.
        assertFalse(compose.shows("Earlier note 01"))
        // Each pass swipes up once and checks again, so scrolling continues until the next page
        // with note 01 has loaded and scrolled into view.
        compose.waitUntil(15_000) {
            compose.onRoot().performTouchInput { swipeUp() }
            compose.waitForIdle()
            compose.shows("Earlier note 01")
        }
        // Saved, on her profile (the island, hidden while she scrolled down, comes back on the way up).
        compose.waitUntil(15_000) {
            compose.onRoot().performTouchInput { swipeDown() }
            compose.waitForIdle()
            compose.onAllNodes(hasContentDescription("Profile")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("@asha_verma")
        // Taken before the Saved and Flow tabs are opened, so the check further down counts only
        // the fetches those tabs make.
        val asked = postsAsked()
        compose.onNode(hasText("Saved") and isSelectable()).performClick()
        compose.waitForText("Office hours move", substring = true)
        // Sunrise isn't saved, so its leaving shows the Saved list replaced the posts grid rather
        // than adding to it.
        compose.waitUntil(15_000) { !compose.shows("Sunrise from the library roof") }
        compose.onNode(hasText("Flow") and isSelectable()).performClick()
        compose.waitForText("How a hash map grows", substring = true)
        assertFalse(compose.shows("Office hours move"))
        // At least two more successful posts GETs: one for Saved's Feed kind and one for its Flow
        // kind.
        assertTrue(postsAsked() >= asked + 2)
        // Back on saved feed posts, the oldest comes with the second page as the grid is scrolled to its end.
        compose.onNode(hasText("Feed") and isSelectable()).performClick()
        compose.waitForText("Office hours move", substring = true)
        compose.waitUntil(15_000) {
            compose.onRoot().performTouchInput { swipeUp() }
            compose.waitForIdle()
            compose.shows("Earlier note 01")
        }
    }

    @Test // SOC-16
    fun discoverShowsTrendingHashtagsCountedFromVisiblePosts() {
        home()
        compose.onNodeWithText("Discover").performClick()
        compose.waitForText("Trending")
        compose.waitForText("#cs201")
        // #cs201 is on a feed post, a reel and a Pulse; #campuslife on two of Asha's.
        assertTrue(compose.onAllNodes(hasText("#cs201") and hasText("3 posts")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodes(hasText("#campuslife") and hasText("2 posts")).fetchSemanticsNodes().isNotEmpty())
        // One use reads "1 post", without the plural s.
        assertTrue(compose.onAllNodes(hasText("#ma104") and hasText("1 post")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/v2/social/trending" && it.status == 200 } })
    }

    @Test // SOC-10
    fun aTrendingTagOpensItsPageAndPinsAsAFeedTab() {
        home()
        compose.onNodeWithText("Discover").performClick()
        compose.waitForText("#cs201")
        // Matching the count as well picks the trending row and not any other node with the same
        // tag text.
        compose.onNode(hasText("#cs201") and hasText("3 posts")).performClick()
        // The tag is used on Pulse too, so its page opens there.
        compose.waitForText("Reminder: problem set 3", substring = true)
        // A feed-only post with no #cs201 is absent, so the tag page shows the tag's own posts.
        assertFalse(compose.shows("Anyone up for a study group"))
        compose.onNode(hasText("Feed") and isSelectable()).performClick()
        compose.onNodeWithContentDescription("Pin #cs201 to Feed").performClick()
        compose.waitForText("#cs201 is pinned as a tab in Feed.")
        // FeedPins keeps pins per mode key; the match ignores case so a stored "#CS201" would pass
        // too.
        assertTrue(FeedPins.get("feed").any { it.equals("#cs201", ignoreCase = true) })
        compose.onAllNodes(hasContentDescription("Back")).onLast().performClick()
        compose.waitUntil(15_000) { !compose.shows("Reminder: problem set 3") }
        // The pinned tab gathers the tag's posts.
        compose.onNodeWithText("Following").performClick()
        compose.waitForText("Sunrise from the library roof", substring = true)
        // The pinned tab is the selectable #cs201 node; picking it swaps Following's posts for the
        // tag's.
        compose.onNode(hasText("#cs201") and isSelectable()).performClick()
        compose.waitForText("Office hours move", substring = true)
        compose.waitUntil(15_000) { !compose.shows("Sunrise from the library roof") }
    }

    @Test // SOC-21
    fun safetyNoticesShowABannerThenTheListAndAreMarkedRead() {
        // SafetyNotices is process-wide state carried between tests, so the list is marked closed
        // before launch for the banner to show.
        SafetyNotices.open = false
        core.read { s ->
            s.safety.send(s, asha, "Account check", "We looked at a report about your account.")
            // The second notice carries the extra "broadcast" argument, so the list has to show
            // both kinds of notice.
            s.safety.send(s, asha, "New rules for replies", "Replies with slurs are now hidden.", "broadcast")
        }
        home()
        compose.waitForText("2 new safety notices")
        compose.onNodeWithText("2 new safety notices").performClick()
        compose.waitForText("New rules for replies")
        assertTrue(compose.shows("Account check"))
        // Opening the list marks every one of asha's notices as read in the core.
        until { core.read { s -> s.safety.notices.filter { it.userId == asha }.all { it.read } } }
        compose.waitUntil(15_000) { SafetyNotices.unread == 0 }
        // Closing the list again brings back the feed; with nothing unread, no banner may return.
        SafetyNotices.open = false
        compose.waitForIdle()
        assertFalse(compose.shows("new safety notice"))
    }

    @Test // SOC-17
    fun notInterestedHidesAPostUntilUndone() {
        val office = "Office hours move"
        home()
        compose.onNodeWithText("Discover").performClick()
        compose.waitForText(office, substring = true)
        compose.moreOn(office).performClick()
        compose.waitForText("Not interested")
        compose.onNodeWithText("Not interested").performClick()
        // The core records asha among the post's not-interested users before the card is expected
        // to leave.
        until { asha in post(office).notInterested }
        compose.waitUntil(15_000) { !compose.shows(office) }
        // Hiding offers an Undo, which the next lines use to bring the post back.
        compose.waitForText("Undo")
        compose.onNodeWithText("Undo").performClick()
        // Undo clears the core's record too, not just the local hiding.
        until { asha !in post(office).notInterested }
        compose.waitForText(office, substring = true)
        // Her own posts don't offer it. The menu knows the post is hers once the app has her profile id, which it
        // loads on its own; from then on it offers Delete.
        compose.moreOn("Sunrise from the library roof").performClick()
        compose.waitForText("Delete this post")
        assertFalse(compose.shows("Not interested"))
    }

    @Test // SOC-20
    fun reportDeleteAndBlockFromAPostsMenu() {
        val office = "Office hours move"
        val sunrise = "Sunrise from the library roof"
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText(office, substring = true)
        compose.moreOn(office).performClick()
        compose.waitForText("Report post")
        compose.onNodeWithText("Report post").performClick()
        compose.waitForText("Spam")
        compose.onNodeWithText("Spam").performClick()
        // reports is a list of (user, reason) pairs; equality with a one-item list shows exactly
        // one report went in.
        until { post(office).reports == listOf(asha to "Spam") }
        compose.waitForText("Thanks. The report was sent for owner review.")
        // Her own post: deleted after she confirms.
        compose.moreOn(sunrise).performClick()
        compose.waitForText("Delete this post")
        compose.onNodeWithText("Delete this post").performClick()
        // onNodeWithText matches exact text, so "Delete" finds the confirm button and not the
        // "Delete this post" item.
        compose.waitForText("Delete")
        compose.onNodeWithText("Delete").performClick()
        // The core no longer has any post starting with the Sunrise caption, so the delete reached
        // the server.
        until { core.read { s -> s.social.posts.values.none { it.caption.startsWith(sunrise) } } }
        compose.waitUntil(15_000) { !compose.shows(sunrise) }
        // Blocking Dev hides every post of his.
        compose.moreOn(office).performClick()
        compose.waitForText("Block this person")
        compose.onNodeWithText("Block this person").performClick()
        // As with Delete, the exact "Block" text picks the confirm button over "Block this
        // person".
        compose.waitForText("Block")
        compose.onNodeWithText("Block").performClick()
        until { core.read { (asha to dev) in it.profiles.blocks } }
        // Both of Dev's posts must leave the screen, including the one that wasn't tapped.
        compose.waitUntil(15_000) { !compose.shows(office) && !compose.shows("Reading list for the break") }
        // Blocking also ended asha's follow of dev in the core.
        assertFalse(core.read { it.profiles.follows(asha, dev) })
    }

    @Test // SOC-17
    fun showLessAboutATagAndResetForYouOnFlowsForYou() {
        val hashMap = "How a hash map grows"
        // Counts successful posts requests of any method, so each For you reload adds one.
        fun asked() = core.read { s -> s.requests.count { it.path == "/api/v2/social/posts" && it.status == 200 } }
        home()
        openMode("Flow")
        compose.waitForText(hashMap, substring = true)
        // The reel's more sheet › Why you're seeing this: less about its #cs201 takes it out of For you.
        val caption = compose.onNodeWithText(hashMap, substring = true).fetchSemanticsNode().boundsInRoot
        val more = compose.onAllNodes(hasContentDescription("More options")).fetchSemanticsNodes()
        // Picks the "More options" node whose vertical centre is closest to the caption's centre.
        // With the caption centred at 900 and menus at 880 and 1300, the one at 880 is picked.
        compose.onAllNodes(hasContentDescription("More options"))[more.indices.minBy { kotlin.math.abs(more[it].boundsInRoot.center.y - caption.center.y) }].performClick()
        compose.waitForText("Why you're seeing this")
        compose.onNodeWithText("Why you're seeing this").performClick()
        compose.waitForText("Show less about #cs201")
        compose.onNodeWithText("Show less about #cs201").performClick()
        compose.waitForText("You'll see less about #cs201 in For you for 30 days.")
        // With less about #cs201, the reel leaves For you at once, before any reset.
        compose.waitUntil(15_000) { !compose.shows(hashMap) }
        // Reset from For you's own menu: For you is asked for again and the reel is back.
        val before = asked()
        compose.onNode(clickLabelled("Choose what Flow shows")).performClick()
        compose.waitForText("Reset For you")
        compose.onNodeWithText("Reset For you").performClick()
        compose.waitForText("For you is reset.", substring = true)
        // A new successful posts request shows that the reset asked For you for a new list from
        // the server.
        until { asked() > before }
        compose.waitForText(hashMap, substring = true)
    }

    @Test // SOC-20
    fun blockingAnOrganisationFromItsPostLeavesItsWritersOwnPosts() {
        // Seeding the page before home() puts its posts in the first timeline load.
        val page = northwindPage(manager = false)
        val convocation = "Convocation is on 12 March"
        val office = "Office hours move"
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText(convocation, substring = true)
        compose.waitForText(office, substring = true)
        compose.moreOn(convocation).performClick()
        compose.waitForText("Block this person")
        compose.onNodeWithText("Block this person").performClick()
        compose.waitForText("Block")
        compose.onNodeWithText("Block").performClick()
        // blockedBy is read from the live page object returned by northwindPage.
        until { asha in page.blockedBy }
        compose.waitUntil(15_000) { !compose.shows(convocation) }
        // Dev wrote it but isn't blocked: his own post stays.
        assertTrue(compose.shows(office))
        // The author's own account stays unblocked; only the page was blocked.
        assertFalse(core.read { (asha to dev) in it.profiles.blocks })
    }

    @Test // SOC-20
    fun aMessageIsReportedFromItsMenuInAChat() {
        val slides = "Hi Asha, did you get the slides for Thursday?"
        home()
        compose.onNodeWithContentDescription("Inbox").performClick()
        compose.waitForText("Great, see you then.")
        compose.onNodeWithText("Dev Malhotra").performClick()
        compose.waitForText(slides)
        // Her own message has no Report.
        compose.onNodeWithText("Yes, thanks! I'll bring questions on trees.").performTouchInput { longClick() }
        compose.waitForText("Remove my reaction")
        assertTrue(compose.onAllNodesWithText("Report").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Close").performClick()
        // The sheet has to close before the next long press, or its nodes would still match.
        compose.waitUntil(15_000) { !compose.shows("Remove my reaction") }
        compose.onNodeWithText(slides).performTouchInput { longClick() }
        compose.waitForText("Report")
        compose.onNodeWithText("Report").performClick()
        compose.waitForText("Report this message")
        // Nothing goes without a reason.
        compose.onNodeWithText("Report").assertIsNotEnabled()
        compose.onNodeWithText("Harassment").performClick()
        compose.onNodeWithText("Report").performClick()
        compose.waitForText("Thanks for telling us")
        val id = core.read { s -> s.inbox.messages.first { it.content == slides }.id }
        // messageReports holds (reporter, message id, reason) triples; the message id is looked up
        // from the core by the message content.
        assertEquals(listOf(Triple(asha, id, "Harassment")), core.read { it.safety.messageReports.toList() })
        compose.onNodeWithText("Done").performClick()
        compose.waitUntil(15_000) { !compose.shows("Thanks for telling us") }
    }

    @Test // SOC-15
    fun searchFindsPeopleAndPostsAndRemembersTheQuery() {
        fun peopleAsked() = core.read { s -> s.requests.count { it.path == "/api/v2/social/people" && it.status == 200 } }
        home()
        compose.onNodeWithContentDescription("Explore").performClick()
        compose.waitForText("Search")
        // Index 0 is the first Search node in tree order, the field that opens the search.
        compose.onAllNodesWithText("Search")[0].performClick()
        compose.waitForIdle()
        val asked = peopleAsked()
        // One letter only matches Spaces by name; people and posts wait for two.
        compose.onNode(hasSetTextAction()).performTextInput("d")
        compose.waitForIdle()
        // After one letter the people count hasn't changed, so no people request was sent.
        assertEquals(asked, peopleAsked())
        // performTextInput appends, so the field now reads "dev", long enough for people and posts
        // to be searched.
        compose.onNode(hasSetTextAction()).performTextInput("ev")
        compose.waitForText("@dev_malhotra", substring = true)
        compose.waitForText("Office hours move", substring = true)
        assertTrue(peopleAsked() > asked)
        // Replacement, unlike input, clears the earlier query first.
        compose.onNode(hasSetTextAction()).performTextReplacement("hash map")
        compose.waitForText("How a hash map grows, in one minute #cs201")
        compose.onNodeWithText("How a hash map grows, in one minute #cs201").performClick()
        // Once no text field remains, the search screen has given way to the post viewer.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        // The post opens in the viewer; back leaves it for Explore.
        compose.waitForText("How a hash map grows", substring = true)
        compose.onAllNodes(hasContentDescription("Back")).onLast().performClick()
        compose.waitUntil(15_000) { !compose.shows("How a hash map grows") }
        // Search again: the last query is a recent one.
        compose.onAllNodesWithText("Search")[0].performClick()
        compose.waitForText("Recent")
        // The recent entry shows the replaced query "hash map" and not the earlier "dev".
        assertTrue(compose.shows("hash map"))
    }

    /** Picks [title] in Your Spaces, opened from the mode dot. */
    private fun openMode(title: String) {
        compose.onNodeWithContentDescription("Mode switcher").performClick()
        compose.waitForText("Your Spaces")
        // onLast takes the last node with the title in tree order, which may differ from the first
        // when the title shows more than once.
        compose.onAllNodesWithText(title).onLast().performClick()
        // Waiting for "Your Spaces" to vanish shows the sheet closed before the new mode is
        // checked.
        compose.waitUntil(15_000) { !compose.shows("Your Spaces") }
    }

    /** A node whose click is labelled [label] (what TalkBack reads for it). */
    private fun clickLabelled(label: String) =
        SemanticsMatcher("click labelled $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    @Test // SOC-3
    fun aPulseThreadPostsItsPartsAsAReplyChain() {
        home()
        openMode("Pulse")
        compose.onNode(hasContentDescription("Create")).performClick()
        compose.waitForText("What's happening?")
        // Over Pulse's 500 characters: refused, and the draft stays open with the reason.
        compose.onNode(hasSetTextAction()).performTextInput("e".repeat(501))
        compose.onNodeWithText("Post").performClick()
        // The error shows and the draft stays, so nothing was posted.
        compose.waitForText("Captions can be up to 500 characters.")
        compose.onNode(hasSetTextAction()).performTextReplacement("Three things about eigenvalues")
        compose.onNodeWithText("Add to thread").performClick()
        // Each Add to thread adds a text field; index 1 and then 2 address the new parts in order.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("One: they scale their vectors")
        compose.onNodeWithText("Add to thread").performClick()
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("Two: they sum to the trace")
        compose.onNodeWithText("Post").performClick()
        // A thread is stored as the head post plus its replies, so two comments mean all three
        // parts went out.
        until { core.read { s -> s.social.posts.values.any { it.caption.startsWith("Three things") && it.comments.size == 2 } } }
        val head = post("Three things about eigenvalues")
        // Each part ends with a blank line and its position; the head, as the first of three, ends
        // in "1/3".
        assertEquals("Three things about eigenvalues\n\n1/3", head.caption)
        assertEquals(listOf("One: they scale their vectors\n\n2/3", "Two: they sum to the trace\n\n3/3"), head.comments.map { it.content })
        // The first part is a direct reply to the post, with a null parent, and the second replies
        // to the first, forming a chain.
        assertEquals(listOf(null, head.comments[0].id), head.comments.map { it.parentId })
        compose.waitForText("Posted to Pulse.")
    }

    @Test // SOC-3
    fun aStoryIsAddedFromTheStoriesRow() {
        home()
        compose.waitForText("Your story")
        compose.onNode(clickLabelled("Add to your story")).performClick()
        compose.waitForText("What's happening?")
        compose.onNode(hasSetTextAction()).performTextInput("Library roof again")
        compose.onNodeWithText("Post").performClick()
        until { core.read { s -> s.social.posts.values.any { it.kind == "story" && it.author == asha && it.caption == "Library roof again" } } }
        // The toast names the 24-hour lifetime of a story.
        compose.waitForText("Added to your story · visible for 24 hours.")
        // Hers now leads the row, and the add cell makes way. Her story is in the row before the app knows her
        // profile id, as anyone's beside the add cell, so the wait asks for the add cell gone too.
        compose.waitUntil(15_000) {
            compose.onAllNodes(clickLabelled("Watch Asha Verma's story")).fetchSemanticsNodes().isNotEmpty() && !compose.shows("Your story")
        }
    }

    @Test // SOC-3
    fun aFollowersOnlyPostAndACloseFriendsStoryKeepWhoSeesThem() {
        // Counts close-friends GETs whatever their status, so every attempt to load the list
        // counts.
        fun closeFriendsAsked() = core.read { s -> s.requests.count { it.method == "GET" && it.path == "/api/v2/social/close-friends" } }
        // Dev is on her close friends; Mira, who follows her too, isn't.
        core.read { it.profiles.closeFriends[asha to dev] = it.now() }
        home()
        compose.onNode(hasContentDescription("Create")).performClick()
        compose.waitForText("What's happening?")
        // onLast picks the last clickable "Followers" node, the audience option currently in the
        // composer.
        compose.onAllNodes(hasText("Followers") and hasClickAction()).onLast().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Only for my followers")
        compose.onNodeWithText("Post").performClick()
        // The core has the post with visibility "followers", not "public".
        until { core.read { s -> s.social.posts.values.any { it.caption == "Only for my followers" && it.visibility == "followers" } } }
        // Posting ends, and the composer closes, only once the app has the answer: till then its box shows the text.
        compose.waitUntil(15_000) { !compose.boxHolds("Only for my followers") }
        compose.waitForText("Only for my followers")
        // A story for close friends; picking them loads her close friends.
        compose.onNode(clickLabelled("Add to your story")).performClick()
        compose.waitForText("What's happening?")
        val asked = closeFriendsAsked()
        compose.onAllNodes(hasText("Close friends") and hasClickAction()).onLast().performClick()
        // Choosing the close-friends audience itself sends the GET, before anything is posted.
        until { closeFriendsAsked() > asked }
        compose.onNode(hasSetTextAction()).performTextInput("Just for close friends")
        compose.onNodeWithText("Post").performClick()
        // The story in the core carries the closeFriends flag.
        until { core.read { s -> s.social.posts.values.any { it.kind == "story" && it.caption == "Just for close friends" && it.closeFriends } } }
        compose.waitForText("Added to your story for close friends · visible for 24 hours.")
        fun seesIt(who: String) = TestCore.followingOf(who, "story").any { it.caption == "Just for close friends" }
        assertTrue(seesIt(TestCore.DEV))
        // The visibility is checked from the viewers' side: dev sees the story and mira doesn't.
        assertFalse(seesIt(TestCore.MIRA))
    }

    @Test // SOC-6
    fun repliesOpenFromAPostAndAnswerThePostOrAReply() {
        val office = "Office hours move"
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText(office, substring = true)
        // The Replies button under the Office hours caption opens that post's replies.
        compose.actionOn(office, "Replies").performClick()
        compose.waitForText("No replies yet.")
        compose.onNode(hasSetTextAction()).performTextInput("Thursday works for me")
        compose.onNodeWithText("Send").performClick()
        // One comment in the core shows the first reply was saved.
        until { post(office).comments.size == 1 }
        // Sending ends, and the box empties, only once the post is reloaded too: the reply and its Reply button show before.
        compose.waitUntil(15_000) { !compose.boxHolds("Thursday works for me") }
        compose.waitForText("Thursday works for me")
        // "Reply" on her reply stages it; the next one goes under it.
        compose.waitForText("Reply")
        compose.onNodeWithText("Reply").performClick()
        compose.waitForText("Replying to Asha Verma")
        compose.onNode(hasSetTextAction()).performTextInput("Bring the slides too")
        compose.onNodeWithText("Send").performClick()
        until { post(office).comments.size == 2 }
        // The comments are destructured in stored order: the first reply and then the reply to it.
        val (first, second) = post(office).comments
        assertEquals(null, first.parentId)
        // The second reply's parent is the first, so the staged reply was honoured.
        assertEquals(first.id, second.parentId)
        compose.waitForText("Bring the slides too")
        // The "Replying to" banner clears after sending.
        compose.waitUntil(15_000) { !compose.shows("Replying to") }
    }

    @Test // SOC-18
    fun mutingSomeoneHidesTheirPostsAndStoriesAndSyncs() {
        val office = "Office hours move"
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText(office, substring = true)
        // The story ring has to show first, so its hiding can be seen later.
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabelled("Watch Dev Malhotra's story")).fetchSemanticsNodes().isNotEmpty() }
        // Index 0 is the first node with that click label, opening dev's profile.
        compose.onAllNodes(clickLabelled("Open Dev Malhotra's profile"))[0].performClick()
        compose.waitForText("@dev_malhotra")
        // onLast takes the last "More options" node, the profile's own menu here.
        compose.onAllNodes(hasContentDescription("More options")).onLast().performClick()
        compose.waitForText("Mute")
        compose.onNodeWithText("Mute").performClick()
        compose.waitForText("Dev Malhotra is muted.", substring = true)
        // The core stores a mute as a pair of flags keyed by (muter, muted); both true is what the
        // menu's Mute sets.
        until { core.read { it.social.mutes[asha to dev] == (true to true) } }
        compose.onAllNodes(hasContentDescription("Back")).onLast().performClick()
        // His posts and his story leave her Feed; hers stay.
        compose.waitUntil(15_000) { !compose.shows(office) && compose.shows("Sunrise from the library roof") }
        // The story ring goes too, not just the feed posts.
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabelled("Watch Dev Malhotra's story")).fetchSemanticsNodes().isEmpty() }
        // Unmuted from his profile (found by search), he is back.
        compose.onNodeWithContentDescription("Explore").performClick()
        compose.waitForText("Search")
        compose.onAllNodesWithText("Search")[0].performClick()
        compose.waitForIdle()
        compose.onNode(hasSetTextAction()).performTextInput("dev")
        compose.waitForText("@dev_malhotra", substring = true)
        // Index 0 picks the first result with that name, opening his profile.
        compose.onAllNodesWithText("Dev Malhotra")[0].performClick()
        compose.waitForText("Teaching data structures", substring = true)
        compose.onAllNodes(hasContentDescription("More options")).onLast().performClick()
        compose.waitForText("Unmute")
        compose.onNodeWithText("Unmute").performClick()
        // Unmute deletes the mute entry rather than setting its flags to false.
        until { core.read { it.social.mutes.isEmpty() } }
        compose.waitForText("Dev Malhotra is unmuted.")
    }

    /** Northwind University's page, with a Feed and a Pulse post of its own; Asha one of its managers when [manager]. */
    private fun northwindPage(manager: Boolean): OrgSocialPage = core.read { s ->
        val uni = s.organizations.values.first()
        // getValue throws if asha has no roles entry; += adds "admin" to her role set.
        if (manager) uni.roles.getValue(asha) += "admin"
        val page = OrgSocialPage(StandInState.newId(), uni.id, "Northwind University", "education", "University", true, bio = "News from Northwind.")
        s.orgPages.pages[page.id] = page
        // Both posts are written by dev but mapped to the page in orgPages.authored, so the app
        // shows them as the page's.
        listOf("feed" to "Convocation is on 12 March. #northwind", "pulse" to "Library open till midnight this week.").forEach { (kind, caption) ->
            val p = SocialPost(StandInState.newId(), dev, kind, caption, "public", s.social.stamp(s.now()), null, null, false)
            s.social.posts[p.id] = p
            s.orgPages.authored[p.id] = page.id
        }
        page
    }

    private fun openNorthwind() {
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText("Convocation is on 12 March", substring = true)
        // Index 0 picks the first node that opens the page's profile, from the Convocation post.
        compose.onAllNodes(clickLabelled("Open Northwind University's profile"))[0].performClick()
        compose.waitForText("News from Northwind.")
    }

    /** The page's own menu: the topmost More options (its posts have one each). */
    private fun pageMenu(item: String) {
        val more = compose.onAllNodes(hasContentDescription("More options")).fetchSemanticsNodes()
        // The page header's menu sits above its posts' menus, so the node with the smallest top is
        // the page's own.
        compose.onAllNodes(hasContentDescription("More options"))[more.indices.minBy { more[it].boundsInRoot.top }].performClick()
        compose.waitForText(item)
        compose.onNodeWithText(item).performClick()
    }

    @Test // SOC-22
    fun anOrganisationPageOpensFromItsPostAndIsFollowedReportedAndBlocked() {
        val page = northwindPage(manager = false)
        openNorthwind()
        // The page's Feed posts load after its header; an answer landing after Pulse's would put them back.
        until { !social.orgLoading }
        compose.onNode(hasText("Pulse", substring = true) and isSelectable()).performClick()
        compose.waitForText("Library open till midnight", substring = true)
        // onLast takes the last "Follow" node on the page.
        compose.onAllNodesWithText("Follow").onLast().performClick()
        until { asha in page.followers }
        // The header's follower count rises to 1 after the core records the follow.
        compose.waitForText("1 follower", substring = true)
        pageMenu("Report this page")
        compose.waitForText("Impersonation")
        compose.onNodeWithText("Impersonation").performClick()
        compose.onNodeWithText("Report").performClick()
        // A single (asha, reason) pair shows one page report was filed.
        until { page.reports == listOf(asha to "Impersonation") }
        pageMenu("Block this page")
        compose.waitForText("You blocked this page. Its posts are hidden.")
        until { asha in page.blockedBy }
        // Blocking the page also drops asha's follow of it.
        assertFalse(asha in page.followers)
        compose.onNodeWithText("Unblock").performClick()
        until { asha !in page.blockedBy }
        // After Unblock, the page's Pulse post shows again.
        compose.waitForText("Library open till midnight", substring = true)
    }

    @Test // SOC-23
    fun aManagerPostsAsTheOrganisationFromTheComposer() {
        val page = northwindPage(manager = true)
        home()
        compose.onNode(hasContentDescription("Create")).performClick()
        // The composer offers the pages she may post as once they are loaded.
        compose.waitForText("Yourself")
        // onLast takes the last clickable node with the page's name, its entry among the choices.
        compose.onAllNodes(hasText("Northwind University") and hasClickAction()).onLast().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Admissions open on Monday")
        compose.onNodeWithText("Post").performClick()
        // The post is checked as mapped to the page in orgPages.authored, not just as written by
        // asha.
        until { core.read { s -> s.social.posts.values.any { it.caption == "Admissions open on Monday" && s.orgPages.authored[it.id] == page.id } } }
        compose.waitForText("Posted as Northwind University.")
        // audit holds (action, user) pairs; this one records asha posting to Feed as the page.
        assertTrue(page.audit.any { it.first == "Posted to Feed" && it.second == asha })
    }

    @Test // SOC-2
    fun forYouSaysWhyAndPinnedTopicTabsGatherTheirPosts() {
        val office = "Office hours move"
        home()
        compose.waitForText(office, substring = true)
        compose.moreOn(office).performClick()
        compose.waitForText("Why you're seeing this")
        compose.onNodeWithText("Why you're seeing this").performClick()
        compose.waitForText("From people you follow")
        // Checks that the "✦ " text shows with the reason.
        assertTrue(compose.shows("✦ "))
        // Less from Dev: his posts leave For you.
        compose.onNodeWithText("Show less from Dev Malhotra").performClick()
        // The toast names a two-week span for "less from" a person, against 30 days for a tag.
        compose.waitForText("You'll see less from Dev Malhotra in For you for 2 weeks.")
        compose.waitUntil(15_000) { !compose.shows(office) }
        // A pinned #reading tab; a tag with a dash is refused.
        compose.onNodeWithContentDescription("Pin a topic").performClick()
        compose.waitForText("Pin a hashtag")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("#read-ing")
        compose.onNodeWithText("Add").performClick()
        // The dash is refused with this message and no pin is added.
        compose.waitForText("Use letters, numbers or _ after the #.")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("#reading")
        compose.onNodeWithText("Add").performClick()
        compose.waitForText("Reading list for the break", substring = true)
        // Sunrise leaves because the new #reading tab shows only #reading posts.
        compose.waitUntil(15_000) { !compose.shows("Sunrise from the library roof") }
        assertTrue(FeedPins.get("feed").any { it.equals("#reading", ignoreCase = true) })
        // The pin becomes a selectable tab.
        assertTrue(compose.onAllNodes(hasText("#reading") and isSelectable()).fetchSemanticsNodes().isNotEmpty())
    }

    @Test // SOC-25
    fun aPulseThreadAboutAPostIsStartedFromItAndListedThere() {
        val office = "Office hours move"
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText(office, substring = true)
        // The id is read now because the thread caption is checked against it.
        val officeId = post(office).id
        compose.moreOn(office).performClick()
        // The same item and wording show here for a feed post.
        compose.waitForText("Pulse threads about this reel")
        compose.onNodeWithText("Pulse threads about this reel").performClick()
        compose.waitForText("No threads yet. Start the first one.")
        compose.onNodeWithText("Start a thread").performClick()
        compose.waitForText("What's happening?")
        compose.onNode(hasSetTextAction()).performTextInput("Thursday clashes with the lab")
        compose.onNodeWithText("Post").performClick()
        // The thread carries the post's link.
        until { core.read { s -> s.social.posts.values.any { it.kind == "pulse" && it.caption == "Thursday clashes with the lab\nmomentum://post/$officeId" } } }
        compose.waitForText("Posted to Pulse.")
        compose.moreOn(office).performClick()
        compose.waitForText("Pulse threads about this reel")
        compose.onNodeWithText("Pulse threads about this reel").performClick()
        // The count "1 thread" shows the list now includes the new thread.
        compose.waitForText("1 thread")
        assertTrue(compose.shows("Thursday clashes with the lab"))
    }

    @Test // SOC-24, SOC-7
    fun aFlowReelShowsItsAuthorWithFollowAndTheMoreSheet() {
        val hashMap = "How a hash map grows"
        // Dropping the follow makes the reel show its author's Follow button.
        core.read { it.profiles.follows.remove(asha to dev) }
        home()
        openMode("Flow")
        compose.waitForText(hashMap, substring = true)
        val follow = clickLabelled("Follow Dev Malhotra")
        compose.waitUntil(15_000) { compose.onAllNodes(follow).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(follow)[0].performClick()
        until { core.read { it.profiles.follows(asha, dev) } }
        // The Follow button goes once the core has the follow.
        compose.waitUntil(15_000) { compose.onAllNodes(follow).fetchSemanticsNodes().isEmpty() }
        // The reel's more sheet: the same post menu.
        val caption = compose.onNodeWithText(hashMap, substring = true).fetchSemanticsNode().boundsInRoot
        val more = compose.onAllNodes(hasContentDescription("More options")).fetchSemanticsNodes()
        // As in the For you test, picks the More options nearest the caption vertically.
        compose.onAllNodes(hasContentDescription("More options"))[more.indices.minBy { kotlin.math.abs(more[it].boundsInRoot.center.y - caption.center.y) }].performClick()
        compose.waitForText("Pulse threads about this reel")
        // The reel's sheet shows the same items as a post's menu.
        assertTrue(compose.shows("Report post") && compose.shows("Not interested"))
    }

    @Test // SOC-14
    fun activityListsLikesAndRepliesByTabAndKindAndOpensTheReplies() {
        // Dev liked her Sunrise (seed); now he reposts and answers her Pulse.
        core.read { s ->
            val pulse = s.social.posts.values.first { it.caption.startsWith("Anyone up for a study group") }
            // The repost is stamped a minute before now, so it sorts as a recent event.
            pulse.reposts[dev] = s.now() - 60_000
            // The reply has no parent, so it answers the Pulse post itself.
            pulse.comments += app.momentum.stubs.SocialComment(StandInState.newId(), dev, "Count me in, Thursday?", s.social.stamp(s.now()), null, StandInState.newId())
        }
        home()
        // The start's own refresh is over: the page's refresh, which sees the reply, would be dropped while it runs.
        compose.waitUntil(15_000) { compose.waitForIdle(); social.activity != null && !social.activityLoading }
        compose.onNodeWithContentDescription("Activity").performClick()
        // The like shows as "Open your post" and the reply as "Open the replies".
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabelled("Open the replies")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodes(clickLabelled("Open your post")).fetchSemanticsNodes().isNotEmpty())
        // Mentions keeps only the replies.
        compose.onNode(clickLabelled("Mentions")).performClick()
        // With Mentions selected, no "Open your post" is left.
        compose.waitUntil(15_000) { compose.onAllNodes(clickLabelled("Open your post")).fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.onAllNodes(clickLabelled("Open the replies")).fetchSemanticsNodes().isNotEmpty())
        compose.onAllNodes(clickLabelled("Open the replies"))[0].performClick()
        compose.waitForText("Count me in, Thursday?")
        // A successful activity request was sent.
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/v2/social/activity" && it.status == 200 } })
    }

    @Test // SOC-14, PRO-5
    fun activitysFollowRequestCardAcceptsOneRequestAndDeclinesAnother() {
        val mira = core.read { it.userByMomentumId(TestCore.MIRA)!!.id }
        // Asha's account is private; Dev, then Mira, asked to follow her.
        core.askToFollow(asha, dev, mira)
        home()
        compose.onNodeWithContentDescription("Activity").performClick()
        compose.waitForText("Follow requests")
        compose.onNodeWithText("Follow requests").performClick()
        compose.acceptDevThenDeclineMira(core, asha, dev, mira)
    }

    /** Taps the [span] inside the text of [node] (a link, @mention or #hashtag of rich text). */
    private fun tapSpan(node: SemanticsNodeInteraction, span: String) {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's text layout, which gives character
        // positions on screen.
        node.performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        val layout = layouts.first()
        // The span's first character offset in the laid-out text; -1 fails the next assert.
        val at = layout.layoutInput.text.text.indexOf(span)
        assertTrue("no $span", at >= 0)
        // Clicks the centre of the span's middle character; for a span of 7 characters at offset
        // 10, that is character 13.
        node.performTouchInput { click(layout.getBoundingBox(at + span.length / 2).center) }
    }

    @Test // SOC-11
    fun captionsFoldWithMoreAndTheirLinksAndTagsOpen() {
        // One first line plus eight "Step" lines make nine lines, more than the six shown before
        // "more".
        val caption = "Notes from today #ma104 at https://northwind.example/notes\n" + (1..8).joinToString("\n") { "Step $it of the proof" }
        core.read { s ->
            val p = SocialPost(StandInState.newId(), asha, "feed", caption, "public", s.social.stamp(s.now()), null, null, false)
            s.social.posts[p.id] = p
        }
        home()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText("Notes from today", substring = true)
        // Folded to six lines, with "more".
        val more = clickLabelled("Show the whole caption")
        compose.waitUntil(15_000) { compose.onAllNodes(more).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(more)[0].performClick()
        // The "more" label goes once the caption is open.
        compose.waitUntil(15_000) { compose.onAllNodes(more).fetchSemanticsNodes().isEmpty() }
        // The web link goes to the browser.
        tapSpan(compose.onNodeWithText("Notes from today", substring = true), "https://northwind.example/notes")
        compose.waitForIdle()
        val shell = shadowOf(ShellStart.app as android.app.Application)
        // Drains every activity the app started, so the link's intent is found even if others were
        // started first.
        val sent = generateSequence { shell.nextStartedActivity }.toList()
        // Checks for an ACTION_VIEW intent for the link; the list goes in the failure message.
        assertTrue(sent.toString(), sent.any { it.action == android.content.Intent.ACTION_VIEW && it.dataString == "https://northwind.example/notes" })
        // The tag opens its page.
        tapSpan(compose.onNodeWithText("Notes from today", substring = true), "#ma104")
        // The tag page's Pin button shows that the tag opened.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Pin #ma104", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test // SOC-1
    fun theExploreGridShowsOthersPostsWithPicturesAndOpensThem() {
        // Two of Dev's posts with a picture (a Feed post and a reel) and one of Asha's.
        core.read { s ->
            listOf(dev to "feed" to "Lab bench before the practical", dev to "flow" to "Lab timelapse", asha to "feed" to "My desk at midnight").forEach { (who, caption) ->
                val p = SocialPost(StandInState.newId(), who.first, who.second, caption, "public", s.social.stamp(s.now()), null, null, false)
                s.social.posts[p.id] = p
                // The media is 64 bytes counting up from 0 and tagged as a PNG; the test checks
                // the fetches, not the picture.
                val m = ReelMedia(StandInState.newId(), who.first, "image/png", "photo", ByteArray(64) { it.toByte() })
                s.reels.media[m.id] = m
                s.reels.postMedia[p.id] = listOf(m.id)
            }
        }
        home()
        compose.onNodeWithContentDescription("Explore").performClick()
        val tile = clickLabelled("Open post")
        // Hers stay out, and so do posts without a picture.
        compose.waitUntil(15_000) { compose.onAllNodes(tile).fetchSemanticsNodes().size == 2 }
        // At least two media requests, one for each tile's picture.
        until { core.read { s -> s.requests.count { it.path.startsWith("/api/v2/media/") } >= 2 } }
        compose.onAllNodes(tile)[0].performClick()
        compose.waitForText("Posts")
        // Either of dev's posts may be tile 0, so either caption will do.
        assertTrue(compose.shows("Lab bench before the practical") || compose.shows("Lab timelapse"))
        assertFalse(compose.shows("My desk at midnight"))
    }

    @Test // SOC-19
    fun hiddenWordsFoldTheRepliesThatHoldThem() {
        val sunrise = "Sunrise from the library roof"
        core.read { s ->
            s.social.posts.values.first { it.caption.startsWith(sunrise) }.comments +=
                app.momentum.stubs.SocialComment(StandInState.newId(), dev, "That exam was brutal", s.social.stamp(s.now()), null, StandInState.newId())
        }
        home()
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("@asha_verma")
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForText("Personal controls")
        compose.onNodeWithText("Personal controls").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the last scrollable list until "Hidden words" comes into view.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Hidden words"))
        // Nothing typed, nothing added.
        compose.onNodeWithText("Add").performClick()
        // An empty field adds nothing to HiddenWords.
        assertTrue(HiddenWords.words.isEmpty())
        compose.onNode(hasSetTextAction()).performTextInput("exam")
        compose.onNodeWithText("Add").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Remove exam")).fetchSemanticsNodes().isNotEmpty() }
        // "exam" is the only stored word.
        assertEquals(listOf("exam"), HiddenWords.words)
        backFromSettingsToHome()
        compose.onNodeWithText("Following").performClick()
        compose.waitForText(sunrise, substring = true)
        compose.actionOn(sunrise, "Replies").performClick()
        // Dev's reply holds "exam", so the reply list folds it and counts it.
        compose.waitForText("1 reply hidden by your words")
        assertFalse(compose.shows("That exam was brutal"))
        compose.onNodeWithText("Show").performClick()
        compose.waitForText("That exam was brutal")
    }
}
