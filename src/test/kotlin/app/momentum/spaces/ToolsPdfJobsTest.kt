package app.momentum.spaces

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import app.momentum.account.PhotoEdits
import app.momentum.spaces.camera.CameraOptions
import app.momentum.spaces.camera.CameraPreset
import app.momentum.spaces.camera.CameraResult
import app.momentum.spaces.camera.MomentumCameraActivity
import app.momentum.spaces.camera.PhotoRender
import app.momentum.spaces.camera.onePagePdf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tools' PDFs: printing from the file preview, the PDF viewer, and a document scanned for the Scan to PDF tool. */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["androidx.webkit"],
    shadows = [
        ShadowTestPdfDocument::class, ShadowTestPdfRenderer::class, ShadowTestPdfRendererPage::class, ShadowTestPrintManager::class,
        ShadowPageFeatures::class, ShadowPageChannel::class, ShadowTestImageDecoder::class,
    ],
)
class ToolsPdfJobsTest {
    private val core = TestCore.fresh(signedInAs = TestCore.ASHA).also {
        ShellStart.prepare()
        ShadowTestPrintManager.jobs.clear()
        ShadowPageChannel.listeners.clear()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val tools get() = File(ShellStart.app.filesDir, "tools")
    private val toolsVm get() = ViewModelProvider(compose.activity)[ToolsViewModel::class.java]

    /** Scrolls the screen drawn last (over the shell) to the node [matcher] finds. */
    private fun reveal(matcher: SemanticsMatcher) {
        compose.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(matcher)
    }

    private fun labelled(label: String) =
        SemanticsMatcher("click label $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }

    private fun shows(description: String) =
        compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    @Test // TOO-3
    fun aPreviewedNoteIsPrintedAsAnA4PdfThroughThePrintSystem() {
        tools.mkdirs()
        File(tools, "lab-notes.md").writeText("# Lab\nBring goggles.\n")
        compose.openTools()
        // The home lists the folder after it shows.
        compose.waitUntil(15_000) { toolsVm.files.isNotEmpty() }
        reveal(hasText("lab-notes"))
        compose.onNodeWithText("lab-notes").performClick()
        compose.waitForText("Bring goggles.", substring = true)
        compose.onNodeWithText("Print").performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); ShadowTestPrintManager.jobs.isNotEmpty() }
        val (name, adapter) = ShadowTestPrintManager.jobs.single()
        assertEquals("lab-notes.md", name)
        // What the print system asks of the adapter: the layout, then the document written to its file.
        var info: PrintDocumentInfo? = null
        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
        adapter.onLayout(null, a4, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(i: PrintDocumentInfo, changed: Boolean) { info = i }
        }, null)
        assertEquals("lab-notes.pdf", info!!.name)
        val spooled = File(ShellStart.app.cacheDir, "spooled.pdf")
        var written: List<PageRange>? = null
        ParcelFileDescriptor.open(spooled, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE).use {
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, null, object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { written = pages.toList() }
            })
        }
        assertEquals(listOf(PageRange.ALL_PAGES), written)
        // The note, drawn by the app's PDF writer on one A4 page.
        assertEquals(listOf(595 to 842), TestPdf.pages(spooled.readBytes()))
    }

    @Test // TOO-4
    fun aDocumentExportedAsPdfOpensInTheViewerAndJumpsToAPageFromThePagesGrid() {
        compose.openTools()
        // A long text file opens as a document.
        val text = (1..150).joinToString("\n") { "Line $it of the field notes from the lake." }
        val file = File(File(ShellStart.app.cacheDir, "shared-photos").apply { mkdirs() }, "field-notes.txt").apply { writeText(text) }
        reveal(hasText("Open a file"))
        compose.onNodeWithText("Open a file").performClick()
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        val uri = FileProvider.getUriForFile(ShellStart.app, "${ShellStart.app.packageName}.photos", file)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The import ends after the document shows: until then its busy layer takes the tap on More.
        compose.waitUntil(15_000) { toolsVm.screen == "doc" && !toolsVm.busy }
        compose.onAllNodes(hasContentDescription("More")).onLast().performClick()
        compose.onNodeWithText("Export PDF").performClick()
        // The export ends after the viewer shows: until then its busy layer takes the tap on Pages.
        compose.waitUntil(15_000) { toolsVm.screen == "pdf" && !toolsVm.busy }
        compose.waitForText("Saved as field-notes.pdf")
        val pages = TestPdf.pages(File(tools, "field-notes.pdf").readBytes())
        assertTrue("${pages.size} pages", pages.size >= 3)
        assertTrue(pages.all { it == 595 to 842 })
        // The viewer shows the pages one under another, from the first.
        compose.waitUntil(15_000) { shows("Page 1") }
        compose.onNodeWithContentDescription("Pages").performClick()
        val last = pages.size
        reveal(labelled("Go to page $last"))
        compose.onNode(labelled("Go to page $last")).performClick()
        compose.waitUntil(15_000) { shows("Page $last") && !shows("Page 1") }
        compose.onNodeWithContentDescription("Page $last").assertIsDisplayed()
    }

    /** The Scan to PDF page's capture input, as the WebView hands it over. */
    private object CaptureInput : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = true
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test // REL-12
    fun theScanToolTakesAPageThroughTheMomentumCameraAsAJpegAndAOnePagePdf() {
        compose.openTools()
        reveal(hasText("Scan to PDF"))
        compose.onNodeWithText("Scan to PDF").performClick()
        compose.waitUntil(15_000) { compose.waitForIdle(); toolsVm.screen == "web" && ShadowPageChannel.listeners.isNotEmpty() }
        val view = ShadowPageChannel.listeners.last().first
        // The page's camera input: the camera permission is asked for, then the Momentum camera opens on a document scan.
        val answers = mutableListOf<List<Uri>?>()
        compose.runOnUiThread {
            shadowOf(view).webChromeClient.onShowFileChooser(view, ValueCallback { answers += it?.toList() }, CaptureInput)
        }
        val activity = shadowOf(compose.activity)
        val ask = activity.lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        activity.grantPermissions(Manifest.permission.CAMERA)
        compose.activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.waitUntil(15_000) { compose.waitForIdle(); activity.peekNextStartedActivityForResult() != null }
        val asked = activity.nextStartedActivityForResult
        assertEquals(MomentumCameraActivity::class.java.name, asked.intent.component!!.className)
        assertEquals(CameraOptions(CameraPreset.DOCUMENT, allowGallery = false), CameraOptions.from(asked.intent))

        // CameraX can't take the picture here: a page photographed at 1200 × 1600 stands for the capture, and the
        // camera's own writers make what the scan hands back, the edited JPEG and its one-page PDF.
        val capture = File(ShellStart.app.cacheDir, "capture/page.jpg").apply { parentFile!!.mkdirs() }
        ImageIO.write(BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB).apply {
            for (x in 0 until 1200) for (y in 0 until 1600) setRGB(x, y, if (y % 80 < 8) 0x202020 else 0xF4F1E8)
        }, "jpg", capture)
        val jpeg = runBlocking { PhotoRender.export(ShellStart.app, Uri.fromFile(capture), PhotoEdits(), "document") }
        val pdf = onePagePdf(ShellStart.app, jpeg)
        val result = CameraResult(Uri.fromFile(jpeg), "image/jpeg", pdfUri = Uri.fromFile(pdf)).shareable(ShellStart.app)
        activity.receiveResult(asked.intent, Activity.RESULT_OK, result.toIntent())
        compose.waitUntil(15_000) { compose.waitForIdle(); answers.isNotEmpty() }
        // The page gets the scan's JPEG.
        assertEquals(listOf(listOf(result.uri)), answers)
        val image = ShellStart.app.contentResolver.openInputStream(result.uri)!!.use { ImageIO.read(it) }
        assertEquals(3f / 4f, image.width.toFloat() / image.height, 0.01f)
        // And the PDF: one page, A4 wide, its height at the scan's aspect.
        val back = ShellStart.app.contentResolver.openInputStream(result.pdfUri!!)!!.use { it.readBytes() }
        assertEquals(listOf(595 to 793), TestPdf.pages(back))
    }
}
