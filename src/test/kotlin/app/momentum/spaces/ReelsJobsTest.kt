package app.momentum.spaces

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import app.momentum.stubs.StandInState
import app.momentum.stubs.SocialPost
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.media3.effect.OverlayEffect
import app.momentum.spaces.reels.Layers
import app.momentum.spaces.reels.ReelComposer
import app.momentum.account.ReelEdit
import app.momentum.spaces.camera.CameraOptions
import app.momentum.spaces.camera.CameraPreset
import app.momentum.spaces.camera.MomentumCameraActivity
import androidx.core.content.FileProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall phone, so the studio's preview, timeline and tools all show.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp", shadows = [ShadowTestClips::class, ShadowTestTransformer::class], instrumentedPackages = ["androidx.media3.transformer"])
class ReelsJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val asha get() = ShellStart.ashaId

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Waits (15 s) until [done]; the main looper runs meanwhile, so the studio's coroutines go on. */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /** The draft folders on disk (files/reels/<account>/<draft>). */
    private fun drafts(): List<File> =
        File(ShellStart.app.filesDir, "reels").listFiles().orEmpty().flatMap { it.listFiles().orEmpty().toList() }.filter { it.isDirectory }

    /** The one draft's saved timeline (edit.json), or null while there is none. */
    private fun readEdit(): ReelEdit? = drafts().singleOrNull()?.let { File(it, "edit.json") }?.takeIf { it.exists() }
        ?.let { runCatching { ReelEdit.parse(JSONObject(it.readText())) }.getOrNull() }

    /** The saved timeline, once it holds [clips] clips. */
    private fun savedEdit(clips: Int): ReelEdit {
        until { readEdit()?.clips?.size == clips }
        return readEdit()!!
    }

    /** Flow, from the mode dot's Your Spaces. */
    private fun openFlow() {
        until { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Mode switcher").performClick()
        compose.waitForText("Your Spaces")
        compose.onNodeWithText("Flow").performClick()
        until { !shows("Your Spaces") }
    }

    /** Flow, then its Create button: the reel studio's start. */
    private fun openStudio() {
        openFlow()
        compose.onNode(hasContentDescription("Create") and hasClickAction()).performClick()
        compose.waitForText("New reel")
    }

    /** Answers the gallery picker the studio opened with [uris]. */
    private fun pick(vararg uris: Uri) {
        val activity = shadowOf(compose.activity)
        val asked = activity.nextStartedActivityForResult
        val data = Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        activity.receiveResult(asked.intent, Activity.RESULT_OK, data)
    }

    /** Presses the button (or other clickable) showing [text]. */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).press()

    /** Scrolls the node into view where it sits in a scrolling row or column, then presses it. */
    private fun SemanticsNodeInteraction.press() {
        runCatching { performScrollTo() }
        performClick()
    }

    private fun labelled(label: String) =
        SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    /** Presses the clickable whose accessibility action is [label] (a clip tile, a sticker). */
    private fun tapLabelled(label: String) = compose.onNode(labelled(label)).press()

    /** The [index]th slider whose range ends at [end] (the playhead and the cover run over the whole reel). */
    private fun slider(end: Long, index: Int = 0): SemanticsNodeInteraction = compose.onAllNodes(
        SemanticsMatcher("slider to $end") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == end.toFloat() },
    )[index]

    private fun slide(end: Long, to: Long, index: Int = 0) =
        slider(end, index).performSemanticsAction(SemanticsActions.SetProgress) { it(to.toFloat()) }

    /** The studio's edit screen with a 4 s and a 6 s clip picked from the gallery. */
    private fun studioWithTwoClips() {
        openStudio()
        compose.waitForText("Reels can be up to 90 seconds.")
        tap("Choose videos")
        pick(TestClips.make("river.mp4", 4_000), TestClips.make("lab.mp4", 6_000, 1920, 1080))
        compose.waitForText("Trim")
        savedEdit(clips = 2)
    }

    @Test // REL-1
    fun createInFlowOpensTheReelStudioWithCoresLimits() {
        openStudio()
        // The limit is Core's reels config (90 s), not the 60 s of a server without the studio.
        compose.waitForText("Reels can be up to 90 seconds.")
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/v2/reels/config" && it.userId == asha && it.status == 200 } })
        assertEquals(1, drafts().size)
        compose.onNodeWithText("Close").performClick()
        until { !shows("New reel") }
        // A studio left empty leaves no draft behind.
        until { drafts().isEmpty() }
    }

    @Test // REL-2
    fun pickedVideosBecomeClipsAndAFileThatIsNoVideoIsRefused() {
        openStudio()
        compose.waitForText("Reels can be up to 90 seconds.")
        compose.onNodeWithText("Choose videos").performClick()
        val notVideo = Uri.fromFile(File(ShellStart.app.cacheDir, "notes.txt").apply { writeText("not a video") })
        // A photo from the gallery, as its picker hands it on.
        val photo = File(ShellStart.app.cacheDir, "shared-photos/tree.png").apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(720, 960, BufferedImage.TYPE_INT_RGB), "png", photo)
        pick(TestClips.make("river.mp4", 4_000), notVideo, FileProvider.getUriForFile(ShellStart.app, "app.momentum.spaces.photos", photo), TestClips.make("lab.mp4", 6_000, 1920, 1080))
        compose.waitForText("One video couldn't be added. Use an MP4 video.")
        compose.waitForText("Trim")
        val edit = savedEdit(clips = 3)
        // The photo became a clip that holds it for 3 s.
        assertEquals(listOf(4_000L, 3_000L, 6_000L), edit.clips.map { it.srcMs })
        assertEquals(listOf(1080, 720, 1920), edit.clips.map { it.width })
        // The picked files were copied into the draft; the refused one wasn't kept.
        val dir = drafts().single()
        assertTrue(edit.clips.all { File(dir, it.src).exists() })
        assertEquals(3, dir.listFiles()!!.count { it.name.startsWith("clip-") })
    }

    @Test // REL-3
    fun timelineEditsSpeedReorderSplitFilterDeleteAndUndo() {
        studioWithTwoClips()
        val (river, lab) = savedEdit(clips = 2).clips.map { it.src }
        tapLabelled("Clip 2")
        tap("2.0×")
        tap("Move left")
        // The lab clip now runs 0–3 s at double speed: split it 1.5 s in.
        slide(end = 7_000, to = 1_500)
        tap("Split")
        savedEdit(clips = 3)
        tap("Mono")
        tap("Delete")
        compose.waitForText("Clip 2 deleted. Tap Undo to bring it back.")
        savedEdit(clips = 2)
        tap("Undo")
        val edit = savedEdit(clips = 3)
        assertEquals(listOf(lab, lab, river), edit.clips.map { it.src })
        assertEquals(listOf(0L, 3_000L, 0L), edit.clips.map { it.inMs })
        assertEquals(listOf(3_000L, 6_000L, 4_000L), edit.clips.map { it.outMs })
        assertEquals(listOf(2f, 2f, 1f), edit.clips.map { it.speed })
        assertEquals(listOf("original", "mono", "original"), edit.clips.map { it.filter })
        assertEquals(7_000L, edit.lengthMs)
    }

    @Test // REL-4
    fun textsStickersAndCoverAreSavedAndBurnedIntoTheReel() {
        studioWithTwoClips()
        tap("Text")
        // An empty text can't be added.
        compose.onNode(hasText("Done") and hasClickAction()).assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Monsoon is here")
        tap("Serif")
        tapLabelled("#FFD54F")
        tap("Done")
        compose.onNode(hasSetTextAction()).performTextInput("Day 1")
        tap("Heavy")
        tap("Done")
        tap("Stickers")
        tapLabelled("Add 🔥")
        tapLabelled("Add 🎓")
        tap("Cover")
        slide(end = 10_000, to = 5_000, index = 1)
        // The preview shows the layers over the picture at the playhead (0 s).
        compose.waitForText("Monsoon is here")
        until { readEdit()?.coverAtMs == 5_000L }
        val edit = savedEdit(clips = 2)
        assertEquals(listOf("Monsoon is here", "Day 1"), edit.texts.map { it.text })
        assertEquals(listOf("serif", "display"), edit.texts.map { it.font })
        assertEquals(listOf("#FFD54F", "#FFD54F"), edit.texts.map { it.color })
        assertEquals(listOf("🔥", "🎓"), edit.stickers.map { it.emoji })
        // What publishing hands the encoder: the layers drawn over the frames, the text where it stands.
        val composition = ReelComposer.build(ShellStart.app, drafts().single(), edit, null, overlay = true)
        val overlay = composition.effects.videoEffects.filterIsInstance<OverlayEffect>().single()
        val layers = OverlayEffect::class.java.getDeclaredField("overlays").apply { isAccessible = true }.get(overlay) as List<*>
        val burned = layers.single() as Layers
        // Texts and stickers run 0–3 s: a frame then carries them; a frame at 9.5 s is the shared blank one.
        val during = burned.getBitmap(1_000_000L)
        assertTrue(during !== burned.getBitmap(9_500_000L))
        assertTrue(burned.getBitmap(9_500_000L) === burned.getBitmap(9_900_000L))
        assertEquals(1080 to 1920, during.width to during.height)
    }

    @Test // REL-8
    fun draftsAreSavedOnThePhoneResumedAndDeleted() {
        studioWithTwoClips()
        tap("Next")
        compose.onNode(hasSetTextAction()).performTextInput("Rain diary")
        tap("Back")
        compose.waitForText("Trim")
        tap("Close")
        compose.waitForText("Leave the studio?")
        tap("Save draft")
        until { !shows("Trim") && !shows("New reel") }
        val saved = drafts().single()
        until { File(saved, "meta.json").exists() && JSONObject(File(saved, "meta.json").readText()).optString("caption") == "Rain diary" }
        assertTrue(File(saved, "thumb.jpg").exists())
        // Create again: the draft is offered, and tapping it resumes the timeline.
        compose.onNode(hasContentDescription("Create") and hasClickAction()).performClick()
        compose.waitForText("Rain diary")
        compose.waitForText("2 clips · 10s", substring = true)
        tapLabelled("Open draft")
        compose.waitForText("Trim")
        tap("Next")
        compose.waitForText("Rain diary")
        tap("Back")
        tap("Close")
        tap("Save draft")
        until { !shows("Trim") }
        compose.onNode(hasContentDescription("Create") and hasClickAction()).performClick()
        compose.waitForText("Rain diary")
        tap("Delete")
        compose.waitForText("Delete this draft?")
        tap("Discard")
        until { !shows("Rain diary") }
        assertTrue(!saved.exists())
    }

    @Test // REL-9
    fun publishingUploadsTheReelInChunksThenPostsItToFlow() {
        studioWithTwoClips()
        tap("Next")
        compose.onNode(hasSetTextAction()).performTextInput("First reel #monsoon")
        tap("Followers")
        // The encoder (media3 Transformer) can't run here: the encode it would make for this edit is put
        // where the studio keeps it (cache/reels/out/<draft>-<hash of the edit, quality, path>.mp4) and reuses it.
        val draft = drafts().single()
        val editJson = File(draft, "edit.json").readText()
        val video = File(ShellStart.app.cacheDir, "reels/out/${draft.name}-${Integer.toHexString("$editJson|false|false".hashCode())}.mp4")
        video.parentFile!!.mkdirs()
        video.writeBytes(ByteArray(600_000) { (it % 251).toByte() })
        tap("Share")
        until { core.read { s -> s.social.posts.values.any { it.author == asha && it.kind == "flow" && it.caption == "First reel #monsoon" } } }
        until { !shows("Trim") && !shows("Who can see this") }
        val post = core.read { s -> s.social.posts.values.single { it.caption == "First reel #monsoon" } }
        assertEquals("followers", post.visibility)
        val (media, reel) = core.read { s -> s.reels.postMedia.getValue(post.id).single().let { s.reels.media.getValue(it) } to s.reels.reels.getValue(post.id) }
        // 600,000 bytes in 256 KiB chunks: three PUTs, then complete, then the post.
        assertEquals(600_000, media.data.size)
        assertEquals(3, core.read { s -> s.requests.count { it.method == "PUT" && it.path.startsWith("/api/v2/reels/uploads/") } })
        assertEquals(2, reel.getJSONObject("edit").getJSONArray("clips").length())
        // Published: the encode and the draft are gone from the phone.
        until { !video.exists() && !draft.exists() }
    }

    @Test // REL-5
    fun theMusicLibraryFiltersByMoodAndSearchThenAddsATrack() {
        val rain = "a6221c6e-48cf-4d3c-ba16-10bfefbd54b9"
        studioWithTwoClips()
        tap("Music")
        compose.waitForText("Exam Week Sprint")
        compose.waitForText("Calm")
        // Calm is picked while Upbeat's page is still on its way (held here, unanswered):
        // the library asks for Calm once that page is in.
        core.holding("/api/v2/audio/tracks") { tap("Upbeat"); tap("Calm") }
        until { !shows("Exam Week Sprint") }
        assertTrue(shows("Morning Tabla") && shows("Library Rain"))
        compose.onNode(hasSetTextAction()).performTextInput("rain")
        tap("Search")
        until { !shows("Morning Tabla") }
        tapLabelled("Use this track")
        until { readEdit()?.audio?.track?.id == rain }
        compose.waitForText("♪ ♪ Library Rain")
        // The first track lowers the clips' own sound; its audio is in the draft (65 s of the stand-in's bytes).
        assertEquals(0.5f, readEdit()!!.audio.originalVolume)
        assertEquals(6_500L, File(drafts().single(), "music-$rain.audio").length())
        assertTrue(core.read { s -> s.requests.any { it.path == "/api/v2/audio/tracks/$rain/stream" && it.status == 200 } })
    }

    @Test // REL-6
    fun aReelsSoundCountsItsPlayOpensItsSheetAndStartsAReelWithIt() {
        val reel = "60cabaae-d84d-4d25-ae44-24ca1136abb0"
        val rain = "a6221c6e-48cf-4d3c-ba16-10bfefbd54b9"
        // Dev's reel about hash maps was made with the library's "Library Rain".
        core.read { it.reels.reels[reel] = JSONObject().put("audio", JSONObject().put("trackId", rain)) }
        // Two more of Dev's reels, whose own sounds have no record: each one's sheet saves it on this phone.
        val dev = core.read { it.userByMomentumId("VNW-3051-DM-2002")!!.id }
        val more = core.read { s ->
            listOf("Tree rotations, slowly", "Heaps in a minute").mapIndexed { i, caption ->
                SocialPost(StandInState.newId(), dev, "flow", caption, "public", s.now() - (i + 1) * 60_000L, null, null, false).also { s.social.posts[it.id] = it }.id
            }
        }
        openFlow()
        compose.waitForText("♪ Library Rain")
        until { core.read { it.reels.plays[reel] } == 1 }
        val own = hasText("♪ Dev Malhotra · Original audio") and hasClickAction()
        until { compose.onAllNodes(own).fetchSemanticsNodes().size == 2 }
        for (i in 0..1) {
            compose.onAllNodes(own)[i].performClick()
            until { compose.onAllNodes(hasText("♡ Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            tap("♡ Save")
            compose.waitForText("♥ Saved")
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss))[0].performSemanticsAction(SemanticsActions.Dismiss)
            until { !shows("♥ Saved") }
        }
        // Her profile's saved things list both sounds.
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("@asha_verma")
        compose.onNode(hasText("Saved") and isSelectable()).performClick()
        tap("Sounds")
        compose.waitForText("Saved sounds")
        until { compose.onAllNodes(labelled("Use this sound") and hasText("Dev Malhotra · Original audio")).fetchSemanticsNodes().size == 2 }
        val kept = ShellStart.app.getSharedPreferences("momentum.sounds", 0).all.values.joinToString()
        assertTrue(more.all { it in kept })
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("♪ Library Rain")
        tap("♪ Library Rain")
        compose.waitForText("Use audio")
        tap("Use audio")
        compose.waitForText("Using Library Rain. Add clips to go with it.")
        until { readEdit()?.audio?.track?.id == rain }
        // The sound replaces the clips' own.
        assertEquals(0f, readEdit()!!.audio.originalVolume)
        assertTrue(File(drafts().single(), "music-$rain.audio").exists())
    }

    /** Settings (Inbox, You, Settings), then its page [link]. */
    private fun openSettingsPage(link: String) {
        compose.onNodeWithContentDescription("Inbox").performClick()
        until { compose.onAllNodes(hasContentDescription("You")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("You").performClick()
        compose.waitForText("Settings")
        compose.onNodeWithText("Settings").performClick()
        compose.waitForText("Personal controls")
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(link))
        compose.onNodeWithText(link).performClick()
    }

    @Test // REL-15, REL-10
    fun cameraSettingsOfferTheCameraAndAboutShowsTheFontLicence() {
        compose.waitForText("For you")
        openSettingsPage("Camera")
        compose.waitForText("What this phone's cameras can do", substring = true)
        // No camera answers the probe here (CameraX has no device under the test host).
        compose.waitForText("No camera was found on this device.")
        tap("Try the camera")
        val asked = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(MomentumCameraActivity::class.java.name, asked.component!!.className)
        assertEquals(CameraOptions(CameraPreset.PHOTO), CameraOptions.from(asked))
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Personal controls")
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText("About"))
        compose.onNodeWithText("About").performClick()
        compose.waitForText("OFL-1.1")
        assertTrue(!shows("SIL OPEN FONT LICENSE Version 1.1"))
        tap("OFL-1.1")
        compose.waitForText("SIL OPEN FONT LICENSE Version 1.1", substring = true)
    }

    @Test // REL-7
    fun theMixIsSetAndAVoiceOverIsRecordedOnceTheMicrophoneIsAllowed() {
        studioWithTwoClips()
        tap("Audio")
        compose.waitForText("Original sound")
        compose.onAllNodes(SemanticsMatcher("0–1 slider") { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == 1f })[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        until { readEdit()?.audio?.originalVolume == 0.3f }
        // The microphone is asked for first; once allowed, the voice-over records from the playhead.
        tap("Record voice-over")
        val activity = shadowOf(compose.activity)
        val ask = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), ask.requestedPermissions.toList())
        activity.grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.waitForText("Stop voice-over")
        tap("Stop voice-over")
        until { readEdit()?.audio?.voiceOver != null }
        compose.waitForText("Remove voice-over")
        val voice = readEdit()!!.audio.voiceOver!!
        assertTrue(voice.src.startsWith("voice-") && voice.src.endsWith(".m4a"))
        assertEquals(0L, voice.atMs)
    }
}
