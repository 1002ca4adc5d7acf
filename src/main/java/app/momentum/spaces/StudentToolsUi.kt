/*
 * Hosts bundled HTML tools in a Compose-wrapped WebView that serves pages only from app assets
 * through WebViewAssetLoader and answers every other request with a 403. Pages talk to the app
 * through the "MomentumHost" web message listener: messages set the bar title, open http(s) links
 * in the file preview, or stream file saves into the view model, and each save result is posted
 * back through the most recent reply proxy. File inputs on a page go to a system picker or a
 * camera. The pending ValueCallback lives in shared state and is answered and cleared by
 * finishChooser. A single camera-permission launcher serves both page video streams and photo
 * capture, and back presses are offered to the page before history or closing.
 */
package app.momentum.spaces

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import app.momentum.design.Lang
import app.momentum.design.Momentum
import app.momentum.design.tr
import app.momentum.spaces.camera.CameraOptions
import app.momentum.spaces.camera.CameraPreset
import app.momentum.spaces.camera.CameraResult
import app.momentum.spaces.camera.MomentumCameraContract

import java.io.File

import org.json.JSONObject

/**
 * JavaScript is enabled deliberately, since the bundled pages are scripts that drive the message
 * bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun StudentToolsWeb(vm: ToolsViewModel) {
    val tokens = Momentum.tokens
    val context = LocalContext.current
    val model = LocalFilePreview.current
    // Holds the live WebView so back handling and theme updates can reach it; onRelease clears it
    // only when the released view is this one.
    var web by remember { mutableStateOf<WebView?>(null) }
    var title by remember { mutableStateOf("") }
    // Taken from the latest main-frame message; send reads it through a lambda, so replies go to
    // whichever page spoke last.
    var replyProxy by remember { mutableStateOf<JavaScriptReplyProxy?>(null) }
    // Checked once; without WEB_MESSAGE_LISTENER the pages cannot reach the host, so a text
    // replaces the WebView.
    val replies = remember { WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) }
    val cameraDir = remember { File(context.cacheDir, "student-tools-camera") }
    // The WebView expects one answer per onShowFileChooser call, so this slot holds the callback
    // until finishChooser answers it.
    val chooser = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    // A page's camera request is parked here while the runtime permission dialog is showing.
    val streamRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    val files = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A cancelled picker yields null, which the page sees as no selection.
        val uris = if (result.resultCode != Activity.RESULT_OK) {
            null
        } else {
            val clip = data?.clipData
            when {
                // Multi-select results arrive in clipData, so picking three files gives an array
                // of three URIs; a single pick uses data.data.
                data != null && clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                data != null -> data.data?.let { arrayOf(it) }
                else -> null
            }
        }
        finishChooser(chooser, uris)
    }
    val cameraResult = rememberLauncherForActivityResult(MomentumCameraContract()) { result ->
        finishChooser(chooser, result?.uri?.let { arrayOf(it) })
    }
    // TakePicture writes into cameraUri, so that URI is only returned when the capture reports
    // success.
    val systemCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        finishChooser(chooser, if (ok) cameraUri.value?.let { arrayOf(it) } else null)
    }
    fun hasCamera() = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED
    // A parked stream request means the dialog came from a page; otherwise it came from photo
    // capture.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val request = streamRequest.value
        streamRequest.value = null
        // The request is cleared before it is answered, so a later permission result cannot grant
        // it twice.
        if (request != null) if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else request.deny()
        else if (granted) launchCamera(cameraResult, cameraDir, context, systemCamera, vm, cameraUri, chooser)
        else {
            finishChooser(chooser, null)
            vm.notice = tr("Allow the camera for Spaces in Android Settings to take photos here, or choose photos instead.")
        }
        // Only the stream path gets this notice; the photo-denial notice above runs only when no
        // request was parked.
        if (!granted && request != null) vm.notice = tr("Allow the camera for Spaces in Android Settings to scan with it, or scan from a picture instead.")
    }
    BackHandler { back(vm, web) }
    DisposableEffect(Unit) {
        // Leftover photos from earlier visits are deleted when the screen enters.
        cameraDir.listFiles()?.forEach { it.delete() }
        // On leave, a waiting file input gets null and a parked stream request is denied, so
        // neither is left pending.
        onDispose {
            finishChooser(chooser, null)
            streamRequest.value?.deny()
            vm.webClosed()
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .imePadding()
    ) {
        ToolsBar(title.ifBlank { tr("Student tools") }, { back(vm, web) }, "Back")
        if (!replies) Text(tr("Update Android System WebView to use these tools."), Modifier.padding(16.dp), color = tokens.muted)
        else AndroidView(
            factory = { ctx ->
                WebView(ctx).also { view ->
                    view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // File and content access are off, mixed content is never allowed, network
                    // loads are blocked and pop-up windows are disabled, so pages rely on the
                    // responses built in shouldInterceptRequest.
                    view.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        allowFileAccess = false
                        allowContentAccess = false
                        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        javaScriptCanOpenWindowsAutomatically = false
                        setSupportMultipleWindows(false)
                        blockNetworkLoads = true
                        mediaPlaybackRequiresUserGesture = false
                    }
                    view.setBackgroundColor(tokens.bg.toArgb())
                    val loader = WebViewAssetLoader.Builder()
                        .setDomain("appassets.androidplatform.net")
                        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(ctx))
                        .build()
                    // Only that origin may post; subframe and non-string messages are ignored.
                    WebViewCompat.addWebMessageListener(
                        view,
                        "MomentumHost",
                        setOf("https://appassets.androidplatform.net")
                    ) { _, message, _, isMainFrame, proxy ->
                        if (!isMainFrame || message.type != WebMessageCompat.TYPE_STRING) return@addWebMessageListener
                        replyProxy = proxy
                        // A null body is parsed as an empty string, which fails like any malformed
                        // JSON and is dropped.
                        runCatching { JSONObject(message.data ?: "") }.getOrNull()?.let { json ->
                            onMessage(vm, { title = it }, model, { replyProxy }, json)
                        }
                    }
                    view.webViewClient = object : WebViewClient() {
                        override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest
                        ): WebResourceResponse? {
                            val uri = request.url
                            // A request must pass StudentTools.allowed and also exist in the
                            // assets; either miss falls through to the 403 below.
                            if (StudentTools.allowed(uri.scheme, uri.host, uri.path)) {
                                loader.shouldInterceptRequest(uri)?.let { response ->
                                    if (uri.path?.endsWith(".js") == true) response.mimeType = "text/javascript"
                                    return response
                                }
                            }
                            return WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), "".byteInputStream())
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            val uri = request.url
                            // Allowed URLs load in place. Other http(s) links open in the preview,
                            // any other scheme is dropped, and returning true cancels the
                            // navigation in both cases.
                            if (StudentTools.allowed(uri.scheme, uri.host, uri.path)) return false
                            if (uri.scheme == "https" || uri.scheme == "http") model?.open(
                                PreviewSource.Link(url = uri.toString(), title = tr("Student tools"))
                            )
                            return true
                        }
                    }
                    view.webChromeClient = object : WebChromeClient() {
                        override fun onShowFileChooser(
                            view: WebView,
                            callback: ValueCallback<Array<Uri>>,
                            params: FileChooserParams
                        ): Boolean {
                            // An earlier unanswered chooser gets null first, because only one
                            // callback slot exists.
                            finishChooser(chooser, null)
                            chooser.value = callback
                            val types = params.acceptTypes.orEmpty().joinToString(",").lowercase()
                            if (params.isCaptureEnabled && (types.isBlank() || types.contains("image"))) {
                                if (hasCamera()) launchCamera(cameraResult, cameraDir, context, systemCamera, vm, cameraUri, chooser)
                                else permission.launch(Manifest.permission.CAMERA)
                                return true
                            }
                            try {
                                // pickIntent builds the GET_CONTENT request; a phone without a
                                // picker throws, and the page is answered with null.
                                files.launch(pickIntent(params))
                            } catch (_: ActivityNotFoundException) {
                                finishChooser(chooser, null)
                                vm.notice = tr("This phone has no file picker.")
                            }
                            return true
                        }

                        override fun onPermissionRequest(request: PermissionRequest) {
                            val origin = request.origin
                            // Requests from any other origin are refused outright.
                            if (origin?.host != "appassets.androidplatform.net") return request.deny()
                            // Only camera video capture is granted to the bundled pages.
                            if (request.resources.any { it != PermissionRequest.RESOURCE_VIDEO_CAPTURE }) return request.deny()
                            // With the permission already held, access is granted at once;
                            // otherwise the request is parked and any earlier parked one is
                            // denied, since only one slot exists.
                            if (hasCamera()) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                            else {
                                streamRequest.value?.deny()
                                streamRequest.value = request
                                permission.launch(Manifest.permission.CAMERA)
                            }
                        }

                        override fun onPermissionRequestCanceled(request: PermissionRequest) {
                            // Clearing the slot keeps a later permission result from being applied
                            // to a request the page has dropped.
                            if (streamRequest.value == request) streamRequest.value = null
                        }
                    }
                    // The starting URL carries the route, the theme and the language code.
                    view.loadUrl(StudentTools.url(vm.webRoute, tokens.isDark, Lang.code))
                    web = view
                }
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = {
                if (web === it) {
                    web = null
                    replyProxy = null
                }
                it.destroy()
            }
        )
    }
    // Runs again whenever the theme or language changes and calls the page hooks only if the page
    // defines them; before the view exists, web is null and nothing happens.
    LaunchedEffect(tokens.isDark, Lang.code) {
        web?.evaluateJavascript("window.StudentTools && (StudentTools.setTheme('${if (tokens.isDark) "dark" else "light"}'), StudentTools.setLang('${Lang.code}'))", null)
    }
}

private fun launchCamera(
    launcher: ManagedActivityResultLauncher<CameraOptions, CameraResult?>,
    dir: File,
    context: Context,
    system: ManagedActivityResultLauncher<Uri, Boolean>,
    vm: ToolsViewModel,
    cameraUri: MutableState<Uri?>,
    chooser: MutableState<ValueCallback<Array<Uri>>?>
) {
    try {
        // ReleaseGates.camera selects the in-app camera with the document preset and no gallery;
        // otherwise the system camera writes to a FileProvider URI in dir.
        if (ReleaseGates.camera) launcher.launch(CameraOptions(CameraPreset.DOCUMENT, allowGallery = false))
        else {
            dir.mkdirs()
            // The millisecond timestamp gives each capture its own file name.
            val file = File(dir, "photo-${System.currentTimeMillis()}.jpg")
            // The authority is the package name plus ".photos".
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.photos", file)
            cameraUri.value = uri
            system.launch(uri)
        }
    } catch (_: Exception) {
        finishChooser(chooser, null)
        vm.notice = tr("This phone's camera couldn't open.")
    }
}

private fun finishChooser(chooser: MutableState<ValueCallback<Array<Uri>>?>, uris: Array<Uri>?) {
    // The callback is answered, then cleared, so a second call for the same chooser does nothing.
    chooser.value?.onReceiveValue(uris)
    chooser.value = null
}

/** Builds a GET_CONTENT intent from the accepted types, turning dot suffixes into MIME types. */
private fun pickIntent(params: WebChromeClient.FileChooserParams): Intent {
    val types = params.acceptTypes.orEmpty()
        .flatMap { it.split(',') }
        .map { it.trim().lowercase() }
        .filter(String::isNotEmpty)
        .mapNotNull { type ->
            if (type.startsWith(".")) MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.drop(1))
            else type
        }
        .distinct()
    val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = types.singleOrNull() ?: "*/*"
    if (types.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
    if (params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
    return intent
}

private fun send(
    replyProxy: () -> JavaScriptReplyProxy?,
    json: JSONObject
) {
    // Before any page message has arrived there is no proxy, and the reply is dropped.
    replyProxy()?.postMessage(json.toString())
}

private fun onMessage(
    vm: ToolsViewModel,
    title: (String) -> Unit,
    model: FilePreviewViewModel?,
    replyProxy: () -> JavaScriptReplyProxy?,
    json: JSONObject
) {
    // Unknown types are ignored, and titles are cut to 80 characters.
    when (json.optString("type")) {
        "title" -> title(json.optString("text").take(80))
        "link" -> (json.optString("url").takeIf { it.startsWith("https://") || it.startsWith("http://") })
            ?.let { model?.open(PreviewSource.Link(url = it, title = tr("Student tools"))) }
        "save-begin", "save-chunk", "save-end" -> vm.fromWeb(json) { result ->
            when (result) {
                is WebSaveSink.Result.Saved -> {
                    // The page is told the saved file name so it can match the result to its
                    // request.
                    send(
                        replyProxy,
                        JSONObject().put("type", "saved")
                            .put("id", result.id).put("ok", true)
                            .put("name", result.file.name)
                    )
                    vm.refresh()
                    // The preview opens when asked; the run block applies when model?.open yields
                    // null, as with no preview model, and a notice names the file instead.
                    if (result.open) model?.open(PreviewSource.Local(file = result.file, from = tr("Student tools"), toolsFile = true))
                        ?: run { vm.notice = tr("Saved as {0}", result.file.name) }
                    else if (result.count > 1) vm.notice = tr("Saved to Tools")
                }
                is WebSaveSink.Result.Failed -> {
                    send(
                        replyProxy,
                        JSONObject().put("type", "saved").put("id", result.id)
                            .put("ok", false).put("error", result.error)
                    )
                    // The page gets the raw error code, while the user sees a size message only
                    // for the "size" code.
                    vm.error =
                        tr(
                            if (result.error == "size") "That file is too large to keep here (over 150 MB)."
                            else "Couldn't save the file."
                        )
                }
            }
        }
    }
}

private fun back(vm: ToolsViewModel, web: WebView?) {
    // With no WebView the screen closes directly.
    val view = web ?: return vm.closeWeb()
    // The page's back hook gets the first chance; any result other than the string "true" falls
    // back to WebView history, and closing happens only when that history is empty.
    view.evaluateJavascript("window.StudentTools ? StudentTools.back() : false") {
        if (it != "true") if (view.canGoBack()) view.goBack() else vm.closeWeb()
    }
}
