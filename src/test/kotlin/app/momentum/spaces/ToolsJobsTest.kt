/*
 * Drives the Tools area end to end under Robolectric through the Compose rule, then checks the
 * outcome both on screen and in the app's private tools folder. Picker, create-document and
 * chooser traffic goes through the activity's shadow: a tap starts an intent, the test takes it
 * back, and for a request it feeds a result. Several steps wait for ToolsViewModel's busy flag to
 * clear before the next tap, because a busy layer would take that tap. The view models are fetched
 * from the activity on each read, so polling sees live state, and openTools is shared with the
 * other Tools tests.
 */
package app.momentum.spaces

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Explore › Search "tools" › the Tools entry, to the Tools home. */
fun AndroidComposeTestRule<*, *>.openTools() {
    openFromSearch("tools", "Documents, spreadsheets and PDF · on this phone")
    // Waiting for the New spreadsheet tile makes sure the Tools home has drawn before callers tap
    // on it.
    waitForText("New spreadsheet")
}

/** Momentum Tools and the file preview: the files stay on the phone, so the checks read its folders. */
@RunWith(RobolectricTestRunner::class)
class ToolsJobsTest {
    /**
     * Property initialisers run in declaration order, so the fresh core and ShellStart.prepare are
     * in place before the compose rule below is created.
     */
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also { ShellStart.prepare() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read builds the path again; the folder may not exist until a test creates
     * it or the app writes there, and File.list returns null while it is missing.
     */
    private val tools get() = File(ShellStart.app.filesDir, "tools")

    /**
     * Searches the unmerged tree so text inside merged nodes counts, and returns false instead of
     * failing when nothing matches, which suits waitUntil and assertTrue.
     */
    private fun AndroidComposeTestRule<*, *>.exists(text: String, substring: Boolean = false) =
        onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Scrolls the Tools home (drawn over the shell, so last) down to [text]. */
    private fun reveal(text: String) {
        // onLast takes the last scrollable node in tree order, which is the Tools home because it
        // is drawn after the shell.
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text))
    }

    /** A file the phone's picker hands back, served by the app's own file provider. */
    private fun shared(name: String, bytes: ByteArray): Uri {
        // getUriForFile throws IllegalArgumentException unless the provider with this authority is
        // configured to serve the shared-photos folder under the cache.
        val file = File(File(ShellStart.app.cacheDir, "shared-photos").apply { mkdirs() }, name).apply { writeBytes(bytes) }
        return FileProvider.getUriForFile(ShellStart.app, "${ShellStart.app.packageName}.photos", file)
    }

    /** Taps [tile] and answers the document picker it opens with [uri]. */
    private fun pick(tile: String, uri: Uri) {
        reveal(tile)
        compose.onNodeWithText(tile).performClick()
        // nextStartedActivityForResult takes the pending request off the shadow's queue, so each
        // tap is answered once.
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The answer goes back with the request's own intent, which routes it to the launcher that
        // made the request.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The chooser the last share started, and the file it carries. */
    private fun sharedStream(): Pair<Intent, Uri> {
        // The share may start after the tap returns, so this polls with peek, which leaves the
        // intent queued for the next line to take.
        compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT; a missing extra fails the test
        // at the !!.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") return send to send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    }

    @Test // TOO-5
    fun toolsHomeImportsListsSharesAndDeletesFilesAndRefusesAnOldWordFile() {
        compose.openTools()
        reveal("Files you make or open show here.")
        // An imported CSV opens in the spreadsheet editor; back lists it.
        listOf("marks" to "name,mark\nAsha,82\n", "attendance" to "day,present\nMon,31\n").forEach { (name, text) ->
            pick("Open a file", shared("$name.csv", text.toByteArray()))
            // The sheet's name and the A1 cell label together show the editor has opened on the
            // imported file.
            compose.waitForText(name)
            compose.waitForText("A1")
            // The import ends after the sheet shows: until then its busy layer takes the next tap.
            compose.waitUntil(15_000) { !toolsVm.busy }
            // Back leaves the editor for the Tools home, ready for the next pick.
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.waitForText("New spreadsheet")
        }
        // The home's list updates after the screen shows, so this waits until both imports are
        // listed.
        compose.waitUntil(15_000) { toolsVm.files.size == 2 }
        reveal("marks")
        reveal("attendance")
        // Imports keep their names and extensions in the tools folder; comparing sets ignores
        // listing order.
        assertEquals(setOf("marks.csv", "attendance.csv"), tools.list()!!.toSet())
        // An old Word file isn't taken in.
        pick("Open a file", shared("minutes.doc", "old".toByteArray()))
        compose.waitForText("Older Word and Excel files (.doc, .xls) and slides can't be opened yet. Save them as .docx or .xlsx first.")
        // The refusal ends after its message shows: until then its busy layer takes the tap on the file's menu.
        compose.waitUntil(15_000) { !toolsVm.busy }
        compose.onNodeWithText("Dismiss").performClick()
        // Still two files, so the refused .doc was never copied in.
        assertEquals(2, tools.list()!!.size)

        // Share hands a copy to the chooser.
        reveal("marks")
        // Each row's menu is found by a description that carries the full file name with its
        // extension.
        compose.onNodeWithContentDescription("More for marks.csv").performClick()
        compose.onNodeWithText("Share").performClick()
        val (_, stream) = sharedStream()
        // The shared copy read back through the content resolver has the exact bytes that were
        // imported.
        assertEquals("name,mark\nAsha,82\n", ShellStart.app.contentResolver.openInputStream(stream)!!.use { String(it.readBytes()) })

        reveal("attendance")
        compose.onNodeWithContentDescription("More for attendance.csv").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Delete attendance.csv?")
        // The menu's Delete and the dialog's Delete can both match; the last in tree order is the
        // dialog's confirm button.
        compose.onAllNodesWithText("Delete").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // Exact matching on "attendance", so only that row's disappearance ends the wait.
        compose.waitUntil(15_000) { !compose.exists("attendance") }
        assertEquals(listOf("marks.csv"), tools.list()!!.toList())
    }

    /**
     * Asks the activity's ViewModelProvider on every read, which returns the instance stored for
     * this activity.
     */
    private val toolsVm get() = ViewModelProvider(compose.activity)[ToolsViewModel::class.java]

    private val preview get() = ViewModelProvider(compose.activity)[FilePreviewViewModel::class.java]

    @Test // TOO-1
    fun aTextAndAPictureOnThePhoneOpenInTheFilePreview() {
        // Files written straight into the folder before Tools opens, so the home finds them when
        // it lists the folder.
        tools.mkdirs()
        File(tools, "reading-list.md").writeText("# Reading\n- Clean Code\n- SICP\n")
        // A 40 × 30 RGB picture encoded as PNG with ImageIO, enough for the preview to pick its
        // image type.
        val png = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB).let { ByteArrayOutputStream().also { out -> ImageIO.write(it, "png", out) }.toByteArray() }
        File(tools, "poster.png").writeBytes(png)
        compose.openTools()
        // The home lists the folder after it shows.
        compose.waitUntil(15_000) { toolsVm.files.isNotEmpty() }
        reveal("reading-list")
        compose.onNodeWithText("reading-list").performClick()
        compose.waitForText("reading-list.md")
        // Matched as a substring because the whole note shows in one text node.
        compose.waitForText("- SICP", substring = true)
        assertEquals(PreviewType.Text, preview.type)
        listOf("Share", "Save a copy", "Save to Downloads", "Print").forEach { assertTrue(it, compose.exists(it)) }
        compose.onNodeWithText("Close").performClick()
        // Waiting for the preview's source to clear keeps the next tap from landing while the
        // preview is still over the home.
        compose.waitUntil(15_000) { preview.source == null }

        reveal("poster")
        compose.onNodeWithText("poster").performClick()
        compose.waitForText("poster.png")
        // The image preview loads after its title shows; its file is set once loading is done.
        compose.waitUntil(15_000) { preview.file != null }
        assertEquals(PreviewType.Image, preview.type)
        assertEquals(File(tools, "poster.png"), preview.file)
    }

    @Test // TOO-2
    fun aPreviewedFileIsSharedSavedToDownloadsAndEditedInTools() {
        tools.mkdirs()
        File(tools, "notes.md").writeText("Lab at 3.\n")
        compose.openTools()
        // The home lists the folder after it shows.
        compose.waitUntil(15_000) { toolsVm.files.isNotEmpty() }
        reveal("notes")
        compose.onNodeWithText("notes").performClick()
        compose.waitForText("Lab at 3.", substring = true)
        compose.onNodeWithText("Share").performClick()
        val (send, stream) = sharedStream()
        assertEquals("Lab at 3.\n", ShellStart.app.contentResolver.openInputStream(stream)!!.use { String(it.readBytes()) })
        // The send intent's subject carries the file's name with its extension.
        assertEquals("notes.md", send.getStringExtra(Intent.EXTRA_SUBJECT))

        compose.onNodeWithText("Save to Downloads").performClick()
        compose.waitForText("Saved to Downloads › Momentum")

        // Save a copy: the system's create-document screen picks where.
        compose.onNodeWithText("Save a copy").performClick()
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // An empty file served through the provider is the destination the create-document screen
        // returns; the app has to write the note into it through that URI.
        val copy = shared("copy-of-notes.md", ByteArray(0))
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(copy))
        // Polls the destination's content until the copy has been written.
        compose.waitUntil(15_000) { File(ShellStart.app.cacheDir, "shared-photos/copy-of-notes.md").readText() == "Lab at 3.\n" }
    }

    @Test // TOO-7
    fun aNewSpreadsheetTakesValuesAndAFormulaAndIsSavedAsXlsx() {
        compose.openTools()
        compose.onNodeWithText("New spreadsheet").performClick()
        compose.waitForText("A1")
        // The editor's one text field; onNode fails if more than one node takes text.
        val field = compose.onNode(hasSetTextAction())
        // Each value is typed and committed with the IME action, which moves entry down column A:
        // 12 goes to A1, 30 to A2, and =SUM(A1:A2) to A3.
        fun enter(vararg values: String) = values.forEach { value ->
            field.performTextInput(value)
            field.performImeAction()
        }
        enter("12", "30", "=SUM(A1:A2)")
        // 12 + 30 = 42 shows in A3.
        compose.waitForText("42")
        // An IF guards a division by the zero in A4; an error leads a chain of joins.
        enter("0", "=IF(A4=0,\"none\",1/A4)", "=1/A4", "=A6&\"x\"&\"y\"")
        compose.onNodeWithContentDescription("Save").performClick()
        // The saved file's name isn't known ahead, so the wait and the lookup go by the xlsx
        // extension.
        compose.waitUntil(15_000) { tools.listFiles().orEmpty().any { it.extension == "xlsx" } }
        val saved = tools.listFiles()!!.single { it.extension == "xlsx" }
        compose.waitForText("Saved as ${saved.name}")
        // Read back from the file.
        val sheet = saved.inputStream().use { Xlsx.read(it) }
        // raw gives what was typed, so the formula comes back as its text.
        assertEquals(listOf("12", "30", "=SUM(A1:A2)"), (0..2).map { sheet.raw(it, 0) })
        assertEquals("42", sheet.display(2, 0))
        assertEquals("none", sheet.display(4, 0))
        // Row 6 is A7, whose joins carry A6's #DIV/0! through instead of text.
        assertEquals("#DIV/0!", sheet.display(6, 0))
    }

    @Test // TOO-8
    fun aStudentToolSavesItsResultIntoToolsThroughTheBridge() {
        compose.openTools()
        reveal("Calculators")
        compose.onNodeWithText("Calculators").performClick()
        // The Calculators tile opens the web screen on the calc route.
        compose.waitUntil(15_000) { toolsVm.screen == "web" && toolsVm.webRoute == "calc" }
        // What the page sends through MomentumHost when it saves a result: begin, chunks, end.
        val text = "CGPA: 8.6\n"
        val results = mutableListOf<WebSaveSink.Result>()
        // The text is 10 characters, so half is 5: the chunks carry "CGPA:" and " 8.6\n".
        val half = text.length / 2
        listOf(
            JSONObject().put("type", "save-begin").put("id", "cgpa1").put("name", "cgpa.md").put("size", text.length).put("open", false),
            JSONObject().put("type", "save-chunk").put("id", "cgpa1").put("data", Base64.getEncoder().encodeToString(text.take(half).toByteArray())),
            JSONObject().put("type", "save-chunk").put("id", "cgpa1").put("data", Base64.getEncoder().encodeToString(text.drop(half).toByteArray())),
            JSONObject().put("type", "save-end").put("id", "cgpa1"),
            // A name of a kind the tools don't keep is refused.
            JSONObject().put("type", "save-begin").put("id", "bad1").put("name", "run.exe").put("size", 3),
        ).forEach { toolsVm.fromWeb(it) { r -> results += r } }
        // The answers come back through the main thread's queue.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); results.size == 2 }
        // Exactly one save succeeds and one fails; single throws otherwise.
        val saved = results.filterIsInstance<WebSaveSink.Result.Saved>().single()
        assertEquals(File(tools, "cgpa.md"), saved.file)
        assertEquals(text, saved.file.readText())
        // The refusal of run.exe reports the error code "type".
        assertEquals("type", (results.filterIsInstance<WebSaveSink.Result.Failed>().single()).error)
        // No file ending in .part remains in the folder after the saves.
        assertFalse(tools.listFiles().orEmpty().any { it.name.endsWith(".part") })
        // Back on the Tools home, the result is listed.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("New spreadsheet")
        // The home lists the folder again after it shows.
        compose.waitUntil(15_000) { toolsVm.files.any { it.file.name == "cgpa.md" } }
        reveal("cgpa")
    }

    @Test // TOO-6
    fun aTextFileImportedAsADocumentIsSavedAsDocxAndReadBack() {
        compose.openTools()
        // A .txt file is imported as a document, not a sheet.
        pick("Open a file", shared("essay.txt", "Monsoon notes\nThe lake rose a metre.\n".toByteArray()))
        // The import ends after the document shows: until then its busy layer takes the tap on Save.
        compose.waitUntil(15_000) { toolsVm.screen == "doc" && !toolsVm.busy }
        compose.waitForText("essay", substring = true)
        // The alignment buttons at the toolbar's end can be used.
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performScrollToNode(hasContentDescription("Centre"))
        // Once the toolbar has scrolled horizontally, Centre must be enabled, not only present.
        compose.onNodeWithContentDescription("Centre").assertIsEnabled()
        compose.onNodeWithContentDescription("Save").performClick()
        compose.waitUntil(15_000) { File(tools, "essay.docx").exists() }
        compose.waitForText("Saved as essay.docx")
        // Read back from the saved file with the app's own Docx reader.
        val doc = File(tools, "essay.docx").inputStream().use { Docx.read(it) }
        // Blank blocks are dropped, so only the two lines of text are compared.
        assertEquals(listOf("Monsoon notes", "The lake rose a metre."), doc.blocks.map { it.text }.filter { it.isNotBlank() })
    }

    @Test // TOO-9
    fun aShortIsSharedOutToAChatAndToOtherApps() {
        // Asha's number is what a message she sends carries as its sender.
        val asha = core.read { s -> s.userByMomentumId(TestCore.ASHA)!!.number }
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Mode switcher")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Mode switcher").performClick()
        compose.waitForText("Your Spaces")
        compose.onNodeWithText("Watch").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Shorts")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Shorts").performClick()
        compose.waitForText("Big-O, visually")
        // The reel actions above the dot: open them, then Share.
        val pill = hasContentDescription("Like") and SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Collapsed")
        // The actions pill is matched while its state description reads Collapsed, so the tap
        // opens it.
        compose.waitUntil(15_000) { compose.onAllNodes(pill).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(pill).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Share")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Share").performClick()
        compose.waitForText("Send to")
        // Only the clickable row for the contact is matched, not any other text with the name.
        val dev = hasText("Dev Malhotra") and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(dev).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(dev).performClick()
        compose.waitForText("Sent ✓")
        // The message sent from Asha now sits in the core's inbox with the short's title in its
        // content.
        assertTrue(core.read { s -> s.inbox.messages.any { it.from == asha && "Big-O, visually" in it.content } })
        // Other apps get the text through the system's chooser (the row sits below this small screen's sheet).
        compose.onNodeWithContentDescription("Share to other apps").performSemanticsAction(SemanticsActions.OnClick)
        // The chooser may start after the click returns, so this peeks until it is queued.
        compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Other apps receive the short's title as the send intent's plain text.
        assertEquals("Big-O, visually", send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
