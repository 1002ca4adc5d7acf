/*
 * Drives the app's Watch mode end to end under Robolectric through a Compose test rule on
 * MainActivity, and reads or changes the server state behind core to set up data and to check what
 * reached the server. Each test gets a fresh core signed in as Asha and enters Watch through
 * openWatch. It then taps, scrolls and types on screen, polling with 15-second waitUntil loops
 * until both the screen and the recorded requests agree. The helpers play, reveal and closePlayer
 * open, scroll and shut the player page. watchVm reaches the activity's WatchViewModel so a test
 * can inspect the player, the settings and the history pages directly.
 */
package app.momentum.spaces

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.webkit.MimeTypeMap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import java.io.File
import app.momentum.stubs.Comment
import app.momentum.stubs.StandInState
import app.momentum.stubs.Video
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput

/** The Watch mode against the stand-in's videos and channels (playback itself isn't decoded under Robolectric). */
@RunWith(RobolectricTestRunner::class)
class WatchJobsTest {
    /**
     * JUnit makes a new instance for every test method, so each test starts from its own fresh
     * state signed in as Asha. ShellStart.prepare() runs right after that state is made and before
     * the rule below launches MainActivity.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Tests find these channel and video titles on screen and in the server state by exact text,
     * so they must match the seeded data character for character.
     */
    private val dev = "Dev Malhotra Lectures"
    private val lecture = "Linked lists in ten minutes"
    private val walk = "Monsoon walk by the lake"
    private val short = "Big-O, visually"

    /**
     * True when at least one node has the text, or contains it when substring is true. It searches
     * the unmerged tree, so text inside merged cards is still found. Unlike assertExists it never
     * throws, so it can sit inside waitUntil conditions.
     */
    private fun AndroidComposeTestRule<*, *>.exists(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 15 s until some node carries the content description. Unlike exists, it
     * searches the merged tree.
     */
    private fun AndroidComposeTestRule<*, *>.waitForDescription(desc: String) =
        waitUntil(15_000) { onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }

    /** From the shell's Your Spaces to the Watch mode's home. */
    private fun openWatch() {
        // The switcher is only there once the shell has finished starting, so the first tap has to
        // wait for it.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Mode switcher").performClick()
        compose.waitForText("Your Spaces")
        compose.onNodeWithText("Watch").performClick()
        // The Channels tab shows that the Watch home is drawn. The state description then confirms
        // that the switcher itself reports Watch mode.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Channels")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("Watch mode", compose.onNodeWithContentDescription("Mode switcher").fetchSemanticsNode().config[SemanticsProperties.StateDescription])
        // Waiting for the lecture ensures the video list has arrived, so callers can tap videos
        // straight away.
        compose.waitForText(lecture)
    }

    @Test // WAT-1
    fun watchHomeListsTheVideosAndChannelsOnlyTheSubscribedChannels() {
        openWatch()
        // Home: both long videos with their channels.
        compose.waitForText(walk)
        // Cards show the channel as its name followed by " ·" and more text, hence the substring
        // match.
        assertTrue(compose.exists("$dev ·", substring = true))
        assertTrue(compose.exists("Asha on the Road ·", substring = true))

        compose.onNodeWithContentDescription("Channels").performClick()
        // Asha follows Dev's channel only; her own channel's walk isn't a subscription.
        compose.waitUntil(15_000) { !compose.exists(walk) && compose.exists(lecture) }
        // Its short is listed below the lecture.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(lecture))).performScrollToNode(hasText("Big-O, visually"))
        // The home list must have come from a request to /api/videos that was answered with 200.
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/videos" && it.status == 200 } })
    }

    @Test // WAT-4
    fun likingSavingAndSubscribingFromThePlayerReachTheServer() {
        // Asha hasn't subscribed to Dev's channel yet.
        val channel = core.read { s -> s.watch.channels.values.first { it.name == dev }.also { it.subscribers.clear() } }
        // The channel's subscribers were emptied above, so the later check can expect exactly
        // Asha.
        openWatch()
        // The title can match more than one node, so the first one is tapped.
        compose.onAllNodesWithText(lecture).onFirst().performClick()
        // "Like · 0" is shown only once the player page has the video's details and nobody has
        // liked it yet.
        compose.waitForText("Like · 0")
        val asha = ShellStart.ashaId
        val video = core.read { s -> s.watch.videos.values.first { it.title == lecture } }
        // Each reply carries the whole video, so one tap's reply is let in before the next tap: the
        // stand-in's view count is moved first, and the screen shows it once the reply is in.
        compose.waitUntil(15_000) { core.read { s -> s.watch.history.containsKey(asha to video.id) } }
        // First waits for the server to record the change, then for the screen to show the view
        // count planted before the tap. Only the reply to this tap can carry that count, so seeing
        // it proves that reply was applied.
        fun settled(views: Int, done: () -> Boolean) {
            compose.waitUntil(15_000) { core.read { done() } }
            compose.waitForText("$views views")
        }
        // 500 is a value no earlier reply carried, so "500 views" on screen can only come from the
        // like's reply.
        core.read { video.views = 500 }
        // performScrollTo brings the button into view on the player page before it is tapped.
        compose.onNodeWithText("Like · 0").performScrollTo().performClick()
        settled(500) { video.likes == setOf(asha) }
        compose.waitForText("Like · 1")
        // A new marker value, so that the save's reply can be told apart from the like's.
        core.read { video.views = 600 }
        compose.onNodeWithText("Save").performScrollTo().performClick()
        settled(600) { video.saves == setOf(asha) }
        compose.waitForText("Saved")
        // Subscribing changes no view count, so it is checked only by the subscriber set and the
        // subscriber label.
        compose.onNodeWithText("Subscribe").performScrollTo().performClick()
        compose.waitUntil(15_000) { core.read { channel.subscribers == setOf(asha) } }
        compose.waitForText("1 subscribers")
        compose.waitForText("Subscribed")
        // The like must survive the later replies.
        compose.onNodeWithText("Like · 1").assertExists()
        // No notice of a refused tap (the player's own "Couldn't play" is ExoPlayer failing to decode here).
        assertFalse(listOf("Couldn't like", "Couldn't save", "Couldn't update").any { compose.exists(it, substring = true) })
    }

    @Test // WAT-4
    fun aLikeTheServerRefusesIsTakenBackWithANotice() {
        openWatch()
        compose.onAllNodesWithText(lecture).onFirst().performClick()
        compose.waitForText("Like · 0")
        // The video is taken down while Asha watches.
        core.read { s -> s.watch.videos.values.removeAll { it.title == lecture } }
        // The video was removed after the page loaded, so the server refuses this like and the
        // like shown on tap must be taken back.
        compose.onNodeWithText("Like · 0").performScrollTo().performClick()
        // The notice puts the server's refusal text after "Couldn't like that:".
        compose.waitForText("Couldn't like that: This video isn't available.")
        compose.waitForText("Like · 0")
    }

    @Test // WAT-1
    fun savedVideosCategoriesAndThumbnailsComeFromTheServer() {
        val asha = ShellStart.ashaId
        // Asha saved the walk and the short earlier.
        core.read { s -> s.watch.videos.values.filter { it.title == walk || it.title == short }.forEach { it.saves += asha } }
        openWatch()
        // Each card's thumbnail is fetched from its media path.
        val ids = core.read { s -> s.watch.videos.values.filter { it.kind == "video" }.map { it.id } }
        compose.waitUntil(15_000) { core.read { s -> ids.all { id -> s.requests.any { it.path == "/media/$id.jpg" && it.status == 200 } } } }
        // The server's rails: Travel keeps the walk only.
        compose.onNodeWithText("Travel").performClick()
        compose.waitUntil(15_000) { compose.exists(walk) && !compose.exists(lecture) }
        // All brings back the full list, lecture included.
        compose.onNodeWithText("All").performClick()
        compose.waitForText(lecture)

        // You shows the saved videos: the walk and the short saved above, but not the lecture.
        compose.onNodeWithContentDescription("You").performClick()
        compose.waitUntil(15_000) { compose.exists(walk) && compose.exists(short) }
        assertFalse(compose.exists(lecture))
        // Still exactly the two saves made in setup, so opening the pages added none.
        assertEquals(2, core.read { s -> s.watch.videos.values.count { asha in it.saves } })
    }

    /** Opens [title] from the Watch home into the player and waits for its details. */
    private fun play(title: String) {
        compose.onAllNodesWithText(title).onFirst().performClick()
        // "Like ·" appears only on the player page, so it signals that the details are loaded.
        compose.waitUntil(15_000) { compose.exists("Like ·", substring = true) }
    }

    /** Scrolls the player's page (drawn over the home, so last) to [text], once it has loaded. */
    private fun reveal(text: String) = compose.waitUntil(15_000) {
        // The player's list is drawn over the home, so it is the last scrollable node. Scrolling
        // throws until the text's item exists, and runCatching turns each failure into another
        // poll.
        runCatching { compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test // WAT-5
    fun commentsAreListedAndPostedAndABlankOneIsNotSent() {
        val video = core.read { s ->
            val dev = s.users.values.first { it.name == "Dev Malhotra" }
            // The comment is by Dev and is dated 60,000 ms before the server's clock, so it is the
            // first and only comment before Asha posts.
            s.watch.videos.values.first { it.title == lecture }.also { it.comments += Comment(StandInState.newId(), dev.id, "Questions welcome below.", s.now() - 60_000) }
        }
        openWatch()
        play(lecture)
        reveal("Questions welcome below.")
        // A blank comment can't be posted.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        // Three spaces count as blank, so Post stays disabled.
        compose.onNodeWithText("Post").assertIsNotEnabled()
        // Clears the spaces so that the first real text isn't appended to them.
        compose.onNode(hasSetTextAction()).performTextClearance()
        // After posting text i the server should hold i + 2 comments, because Dev's comment is
        // first: 2 after the first post, 3 after the second.
        listOf("The diagrams help a lot.", "Could you cover doubly linked lists?").forEachIndexed { i, text ->
            compose.onNode(hasSetTextAction()).performTextInput(text)
            compose.onNodeWithText("Post").performClick()
            compose.waitUntil(15_000) { core.read { video.comments.size == i + 2 } }
            // Once posted, the box empties and the comment is listed.
            compose.waitUntil(15_000) { !compose.boxHolds(text) && compose.exists(text) }
        }
        reveal("Could you cover doubly linked lists?")
        assertTrue(compose.exists("Questions welcome below."))
        // The server keeps comments in posting order, after the seeded one.
        assertEquals(listOf("Questions welcome below.", "The diagrams help a lot.", "Could you cover doubly linked lists?"), core.read { video.comments.map { it.body } })
        // drop(1) skips Dev's comment; every other comment must carry Asha's id from her session.
        assertTrue(core.read { s -> video.comments.drop(1).all { it.author == ShellStart.ashaId } })
    }

    /** Closes the player from its controls. */
    private fun closePlayer() {
        compose.onNodeWithContentDescription("Close").performClick()
        // The player counts as closed once no "Like ·" text is left.
        compose.waitUntil(15_000) { !compose.exists("Like ·", substring = true) }
    }

    @Test // WAT-8
    fun historyListsTheServersAndThisPhonesViewsAndClearsThePhonesOnly() {
        val asha = ShellStart.ashaId
        val (lectureId, walkId) = core.read { s -> s.watch.videos.values.first { it.title == lecture }.id to s.watch.videos.values.first { it.title == walk }.id }
        openWatch()
        play(lecture)
        // Waits until the server has recorded this view, so the server-side entry exists before
        // the player closes.
        compose.waitUntil(15_000) { core.read { s -> s.watch.history.containsKey(asha to lectureId) } }
        closePlayer()
        play(walk)
        compose.waitUntil(15_000) { core.read { s -> s.watch.history.containsKey(asha to walkId) } }
        closePlayer()

        compose.onNodeWithContentDescription("You").performClick()
        compose.onNodeWithText("History").performClick()
        compose.waitForText("On this phone")
        // This phone's rows come first, newest first, then the server's cards (with their channels).
        compose.waitUntil(15_000) { compose.exists(lecture) && compose.exists(walk) && watchVm.list("history", null).page != null }
        // WatchHistory holds this phone's list, newest first. The walk was played last, so it
        // leads.
        assertEquals(listOf(walkId, lectureId), WatchHistory.items.map { it.id })
        // The history page is the last scrollable list on screen.
        val list = compose.onAllNodes(hasScrollToIndexAction()).onLast()
        // The server's cards carry channel names: Asha's channel for the walk and Dev's for the
        // lecture.
        list.performScrollToNode(hasText("Asha on the Road ·", substring = true))
        list.performScrollToNode(hasText("$dev ·", substring = true))
        // A row on this phone plays its video again, fetched by id.
        list.performScrollToNode(hasText("On this phone"))
        compose.onAllNodesWithText(lecture).onFirst().performClick()
        compose.waitForText("Like · 0")
        // Replaying from the phone's row fetched the video by id from /api/videos/<id>.
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/videos/$lectureId" && it.status == 200 } })
        closePlayer()

        compose.onNodeWithText("Clear").performClick()
        // Clear removes the "On this phone" section together with the phone's list.
        compose.waitUntil(15_000) { !compose.exists("On this phone") }
        assertTrue(WatchHistory.items.isEmpty())
        // The server's history stays.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("$dev ·", substring = true))
        // The lecture played again from this phone's row is newest there too, once its view (sent after it plays) is in.
        compose.waitUntil(15_000) { compose.waitForIdle(); core.read { s -> s.watch.history.entries.filter { it.key.first == asha }.sortedByDescending { it.value }.map { it.key.second } } == listOf(lectureId, walkId) }
    }

    @Test // WAT-6
    fun yourVideosListsAshasOwnChannelWithoutASubscribeButton() {
        val asha = ShellStart.ashaId
        // A second video on Asha's channel.
        core.read { s ->
            val channel = s.watch.channels.values.first { it.owner == asha }
            // Saved straight into the server's videos on Asha's channel with category "Travel" and
            // kind "video", so Your videos should list two of her videos.
            Video(StandInState.newId(), channel.id, "Street food in Jaipur", "", "Travel", "video", 130.0, 1920, 1080, s.now(), 3).also { s.watch.videos[it.id] = it }
        }
        openWatch()
        compose.onNodeWithContentDescription("You").performClick()
        compose.onNodeWithText("Your videos").performClick()
        compose.waitUntil(15_000) { compose.exists("Street food in Jaipur") && compose.exists(walk) }
        // The lecture is on Dev's channel, so Your videos leaves it out.
        assertFalse(compose.exists(lecture))
        // Only the page for one's own channel offers an upload.
        assertTrue(compose.exists("Upload a video"))
        play("Street food in Jaipur")
        compose.waitForText("Asha on the Road")
        // No Subscribe button is shown on one's own channel.
        assertFalse(compose.exists("Subscribe"))
        // The list was requested with Asha's session and answered with 200.
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/videos" && it.userId == asha && it.status == 200 } })
    }

    /**
     * Looked up on each use through the activity's ViewModelProvider, which hands back the same
     * WatchViewModel the screens use for as long as the activity lives.
     */
    private val watchVm get() = ViewModelProvider(compose.activity)[WatchViewModel::class.java]

    /** Picks [file] in the system picker the upload sheet opened, as the picker would hand it back. */
    private fun pickFile(button: String, file: File) {
        compose.onNodeWithText(button).performScrollTo().performClick()
        val shadow = shadowOf(compose.activity)
        // Robolectric records the picker intent instead of showing a picker. Taking the next
        // started activity for result also removes it from the queue.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The file must sit under a path shared by the app's "<package>.photos" FileProvider,
        // which is why callers create it in the shared-photos cache folder.
        val uri = FileProvider.getUriForFile(ShellStart.app, "${ShellStart.app.packageName}.photos", file)
        // Hands back RESULT_OK with the content Uri, as a real picker would.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // This label confirms the pick and is also the button for the next pick.
        compose.waitForText("Video chosen · change")
    }

    @Test // WAT-7
    fun anMp4IsUploadedInChunksThenPublishedOnAshasChannel() {
        val asha = ShellStart.ashaId
        val dir = File(ShellStart.app.cacheDir, "shared-photos").apply { mkdirs() }
        // A text file, used to check that anything other than an MP4 is refused.
        val notes = File(dir, "notes.txt").apply { writeText("Not a video.") }
        // 2.5 MiB: a full 2 MiB chunk and the rest.
        val clip = File(dir, "hampi.mp4").apply { writeBytes(ByteArray(2_621_440) { (it % 251).toByte() }) }
        // Maps mp4 to video/mp4 in Robolectric's MimeTypeMap, so the app can recognise the clip by
        // its extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
        openWatch()
        compose.onNodeWithContentDescription("You").performClick()
        compose.onNodeWithText("Your videos").performClick()
        compose.onNodeWithText("Upload a video").performClick()
        compose.waitForText("Upload to Watch")
        compose.onNodeWithText("Title").performTextInput("Hampi at sunrise")
        compose.onNodeWithText("Travel").performClick()
        // Only an MP4 is sent.
        pickFile("Choose an MP4 video", notes)
        compose.onNodeWithText("Publish").performScrollTo().performClick()
        compose.waitForText("Watch needs an MP4 video.")
        // The refusal happens on the phone, so no upload is created on the server.
        assertTrue(core.read { s -> s.watch.uploads.isEmpty() })

        pickFile("Video chosen · change", clip)
        compose.onNodeWithText("Publish").performScrollTo().performClick()
        compose.waitForText("Published to Watch: Hampi at sunrise")
        val upload = core.read { s -> s.watch.uploads.values.single() }
        // The server's reassembled bytes must equal the file byte for byte.
        assertTrue(clip.readBytes().contentEquals(core.read { upload.bytes.toByteArray() }))
        // 2,621,440 bytes split into one 2,097,152-byte chunk and 524,288 bytes, so exactly two
        // PUTs to the upload succeed.
        assertEquals(2, core.read { s -> s.requests.count { it.method == "PUT" && it.path == "/api/uploads/${upload.id}" && it.status == 200 } })
        // The upload's video id is read with !!, so the test fails with an exception if publishing
        // left it unset.
        val video = core.read { s -> s.watch.videos.getValue(upload.video!!) }
        assertEquals(listOf("Hampi at sunrise", "Travel", "video"), listOf(video.title, video.category, video.kind))
        // The published video's channel must be the one Asha owns.
        assertEquals(asha, core.read { s -> s.watch.channels.getValue(video.channel).owner })
        // Your videos is loaded again with it.
        compose.waitForText("Hampi at sunrise")
        assertTrue(compose.exists(walk))
    }

    @Test // WAT-2
    fun thePlayerGetsTheMediaWithTheSessionResumesAndTakesTheControlsChoices() {
        val asha = ShellStart.ashaId
        val id = core.read { s -> s.watch.videos.values.first { it.title == lecture }.id }
        // Asha stopped at two minutes last time.
        ShellStart.prefs("momentum.watch.resume").edit().putLong("$asha:$id", 120_000).commit()
        openWatch()
        play(lecture)
        // ExoPlayer asks the stand-in for the media with Asha's session; decoding itself can't run here.
        compose.waitUntil(15_000) { core.read { s -> s.requests.any { it.path == "/media/$id.mp4" && it.userId == asha } } }
        // Non-null once the lecture is playing in the long-form player.
        val player = watchVm.longPlayer()!!
        // The media URL is BuildConfig.WATCH_ORIGIN followed by /media/<id>.mp4.
        assertEquals(BuildConfig.WATCH_ORIGIN + "/media/$id.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The saved position of 120,000 ms under the key "<userId>:<videoId>" shows as 2:00.
        compose.waitForText("2:00")

        // Opens Settings for each choice, taps the item and lets the UI settle before the player
        // is checked.
        fun choose(item: String) {
            compose.onNodeWithContentDescription("Settings").performClick()
            compose.onNodeWithText(item).performScrollTo().performClick()
            compose.waitForIdle()
        }
        choose("1.5×")
        assertEquals(1.5f, player.playbackParameters.speed)
        // The speed is both applied to the player and stored under "speed" in
        // momentum.watch.settings.
        assertEquals(1.5f, ShellStart.prefs("momentum.watch.settings").getFloat("speed", 1f))
        choose("Loop")
        // Loop corresponds to repeating the one current item.
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        choose("15 minutes")
        // Choosing a sleep length sets sleepAt on the ViewModel.
        assertTrue(watchVm.sleepAt != null)
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.waitForText("1.5× ✓")
        compose.waitForText("Loop ✓")
        // Auto was never chosen by the test, yet it carries the tick.
        compose.waitForText("Auto ✓")
        compose.onNodeWithText("Auto ✓").performClick()

        compose.onNodeWithText("Full").performClick()
        compose.waitForText("Exit full")
        // Full screen asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, compose.activity.requestedOrientation)
        // Back leaves full screen first.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Full")
        // Leaving full screen hands the orientation back as unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, compose.activity.requestedOrientation)
    }

    @Test // WAT-3
    fun aShortPickedOnTheShelfOpensTheShortsPlayerAtIt() {
        val asha = ShellStart.ashaId
        // A newer short, first on the shelf.
        val (newer, older) = core.read { s ->
            val dev = s.watch.channels.values.first { it.name == this.dev }
            // Created at s.now(), so it is newer than the seeded short and comes first on the
            // shelf.
            val v = Video(StandInState.newId(), dev.id, "Stacks and queues", "", "Learning", "short", 30.0, 1080, 1920, s.now(), 12)
            s.watch.videos[v.id] = v
            // Returns the new short's id paired with the seeded short's id.
            v.id to s.watch.videos.values.first { it.title == short }.id
        }
        openWatch()
        // The home list is the first scrollable node.
        val home = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        // The shorts shelf may come after the videos (and a later answer can lay it out again before the tap).
        compose.waitUntil(15_000) {
            runCatching {
                // Short cards are matched by a content description that starts with the title
                // followed by a comma.
                home.performScrollToNode(hasContentDescription("$short,", substring = true))
                // Scroll and tap share one runCatching, so if the shelf is laid out again in
                // between, both are tried again.
                compose.onNode(hasContentDescription("$short,", substring = true)).performClick()
            }.isSuccess
        }
        // The Back button appears once the Shorts player is open.
        compose.waitForDescription("Back")
        // The Shorts player starts at the short picked, counts its view and gets its media with the session.
        compose.waitUntil(15_000) { core.read { s -> s.watch.history.containsKey(asha to older) } }
        compose.waitUntil(15_000) { core.read { s -> s.requests.any { it.path == "/media/$older.mp4" && it.userId == asha } } }
        // The newer short got no view, which shows the player started at the short that was
        // tapped.
        assertFalse(core.read { s -> s.watch.history.containsKey(asha to newer) })
        assertEquals(321, core.read { s -> s.watch.videos.getValue(older).views })
        compose.onNodeWithContentDescription("Back").performClick()
        // The Shorts player counts as closed once no node has the Back description.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Back")).fetchSemanticsNodes().isEmpty() }
    }

    @Test // WAT-10
    fun watchSettingsAreKeptAndPreviewsOffFetchNoPreview() {
        compose.openSettings()
        // The Watch entry sits further down the last scrollable list on the settings screen.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("Watch"))
        compose.onNodeWithText("Watch").performClick()
        compose.waitForText("Previews")
        // "Never" is stored as "off" under "previews".
        compose.onNodeWithText("Never").performClick()
        val switches = isToggleable() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)
        // The switches are picked by their order on screen.
        compose.onAllNodes(switches)[0].performClick() // Autoplay
        compose.onAllNodes(switches)[1].performClick() // Data saver
        compose.onNodeWithText("30 s").performScrollTo().performClick()
        // Lets the UI settle before the stored preferences are read.
        compose.waitForIdle()
        val stored = ShellStart.prefs("momentum.watch.settings")
        // Each default passed to a getter differs from the expected value, so a missing key fails
        // the assertion.
        assertEquals(30, stored.getInt("skip", 10))
        assertEquals("off", stored.getString("previews", null))
        assertFalse(stored.getBoolean("autoplay", true))
        assertTrue(stored.getBoolean("dataSaver", false))
        // The ViewModel holds the same three values that were stored.
        assertEquals(listOf("off", false, true), watchVm.let { listOf(it.previews, it.autoplay, it.dataSaver) })

        // Each Back is followed by waitForIdle before the next one. After three, openWatch can
        // find the mode switcher.
        repeat(3) { compose.activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
        openWatch()
        // Thumbnails come, but the first card plays no preview.
        val ids = core.read { s -> s.watch.videos.values.filter { it.kind == "video" }.map { it.id } }
        // A thumbnail must be requested for every video, whatever its status code.
        compose.waitUntil(15_000) { core.read { s -> ids.all { id -> s.requests.any { it.path == "/media/$id.jpg" } } } }
        compose.waitForIdle()
        // No .mp4 at all may have been requested before play, because previews are off.
        assertFalse(core.read { s -> s.requests.any { it.path.endsWith(".mp4") } })
        // The player's skip buttons jump the length chosen.
        play(lecture)
        compose.waitForText("+30s")
        val player = watchVm.longPlayer()!!
        // Reading the position just before the tap makes the expected jump exact: from + 30,000
        // ms.
        val from = player.currentPosition
        compose.onNodeWithText("+30s").performClick()
        compose.waitUntil(15_000) { player.currentPosition == from + 30_000 }
        // The back skip's label starts with the minus sign "−", not a hyphen.
        assertTrue(compose.exists("−30s"))
    }

    @Test // WAT-9
    fun theMiniPlayerIsSteeredFromPictureInPictureAndASwipeClosesIt() {
        openWatch()
        play(lecture)
        compose.onNodeWithContentDescription("Minimize").performClick()
        // Minimizing drops the player page's details and shows the mini player's "Play".
        compose.waitUntil(15_000) { !compose.exists("Like ·", substring = true) && compose.exists("Play") }
        val vm = watchVm
        val player = vm.longPlayer()!!
        assertTrue(vm.minimized)
        // Pip.eligible is true while the mini player is up.
        assertTrue(Pip.eligible)
        // The picture-in-picture window's play button, as the system sends it.
        player.pause()
        // setPackage keeps the broadcast inside the app, as the window's button would send it,
        // with "do" set to "toggle".
        compose.activity.sendBroadcast(Intent(Pip.ACTION).setPackage(compose.activity.packageName).putExtra("do", "toggle"))
        // Runs the main looper so the receiver handles the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.playWhenReady)
        // A tap opens the player again.
        compose.onAllNodesWithText(lecture).onLast().performClick()
        compose.waitUntil(15_000) { compose.exists("Like ·", substring = true) }
        compose.onNodeWithContentDescription("Minimize").performClick()
        compose.waitUntil(15_000) { !compose.exists("Like ·", substring = true) }
        // A swipe sideways closes it.
        compose.onAllNodesWithText(lecture).onLast().performTouchInput { swipeLeft() }
        // The swipe clears the playing video and the picture-in-picture eligibility.
        compose.waitUntil(15_000) { vm.playing == null && !Pip.eligible }
        // Only one node with the lecture's title is left, so the mini player's title is gone.
        assertEquals(1, compose.onAllNodesWithText(lecture).fetchSemanticsNodes().size)
    }
}
