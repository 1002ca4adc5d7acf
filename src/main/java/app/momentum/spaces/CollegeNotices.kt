/*
 * Shows the signed-in student's college notices as a tappable card and hosts the Owner reviews
 * screen in a WebView. CollegeNoticesCard fetches notices through an OnboardingClient and fetches
 * them again when the social activity stream changes and when OwnerReviews.open becomes false.
 * Tapping a row marks it read through readNotice, then either sets OwnerReviews.open or starts
 * downloadOnboardingKit, which hands the kit's bytes to the file preview. OwnerReviews.open is the
 * state the card shares with whatever shows OwnerReviewsBrowser, which loads OWNER_REVIEWS_URL
 * only when MyUniHostPolicy.owned accepts it.
 */
package app.momentum.spaces

import android.annotation.SuppressLint
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.Notice
import app.momentum.account.OnboardingClient
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import kotlinx.coroutines.launch

/**
 * College update notices for the signed-in student, shown as a card with at
 * most five entries. Nothing is drawn while there are no notices.
 */
@Composable
fun CollegeNoticesCard(social: SocialViewModel) {
    val t = Momentum.tokens
    // One client per SocialViewModel. The token is passed as a lambda, not a value, so the client
    // reads social.token whenever it invokes it instead of keeping a copy from creation time.
    val client = remember(social) {
        OnboardingClient(CoreClient(BuildConfig.CORE_ORIGIN)) { social.token }
    }
    val filePreview = LocalFilePreview.current
    val scope = rememberCoroutineScope()
    // An empty list means the card draws nothing at all (see the early return below).
    var notices by remember { mutableStateOf<List<Notice>>(emptyList()) }
    // Set only by downloadOnboardingKit's failure callback and drawn beneath the rows.
    var error by remember { mutableStateOf<String?>(null) }

    // Refresh whenever the social activity stream changes. A failed refresh
    // keeps the last card state.
    val stream = social.activity
    // The effect also runs on first composition, so this loads the initial list.
    LaunchedEffect(stream) {
        runCatching { client.notices() }.onSuccess { notices = it }
    }
    // Refresh again once the Owner reviews screen is closed.
    val reviewOpen = OwnerReviews.open
    LaunchedEffect(reviewOpen) {
        // Reads the live flag rather than the captured key. When it is true the screen has just
        // opened and no fetch is made, so only composition with the screen closed, including the
        // true-to-false change, refetches.
        if (OwnerReviews.open) return@LaunchedEffect
        runCatching { client.notices() }.onSuccess { notices = it }
    }

    // Returning before the Column means an empty card takes up no layout space.
    if (notices.isEmpty()) return
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Only the first five notices, in the order the client returned them, are drawn.
        notices.take(5).forEach { notice ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (notice.read) t.surface else t.selected.copy(alpha = 0.10f))
                    .clickable(onClickLabel = tr("Open")) {
                        // The callback marks the notice read in the list as it stands when the
                        // request returns. Marking as read runs alongside the
                        // action below; it does not wait for it.
                        scope.launch {
                            // readNotice returns at once for a notice already read, so tapping a
                            // read row sends no request and leaves the list as it is.
                            readNotice(notice, client, notices) {
                                notices = notices.map { n -> if (n.id == notice.id) n.copy(read = true) else n }
                            }
                        }
                        // Other target types only get marked read. An onboarding_kit notice with a
                        // null organizationId does nothing beyond that.
                        when (notice.targetType) {
                            "organization_application" -> OwnerReviews.open = true
                            "onboarding_kit" -> notice.organizationId?.let { id ->
                                scope.launch { downloadOnboardingKit(client, id, social, filePreview) { error = it } }
                            }
                        }
                    }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.size(40.dp).clip(CircleShape)
                        .background(t.selected.copy(alpha = 0.16f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Onboarding kits get the "my-uni" icon and every other target type gets
                    // "key".
                    RoleIcon(
                        if (notice.targetType == "onboarding_kit") "my-uni" else "key",
                        null,
                        size = 20.dp, tint = t.selected,
                    )
                }
                // weight(1f) gives the text column the width left over after the 40dp icon.
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    // Unread notices use a bold title together with the tinted row background.
                    // Read ones use medium weight on the plain surface.
                    Text(
                        notice.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = if (notice.read) FontWeight.Medium else FontWeight.Bold,
                        color = t.text,
                    )
                    // For applications, any state other than approved, withdrawn or rejected shows
                    // the review prompt. A state of "pending", for example, gives the waiting
                    // text. Target types not listed fall back to the server's body text.
                    val prose = when (notice.targetType) {
                        "organization_application" -> when (notice.state) {
                            "approved" -> tr("Approved.")
                            "withdrawn" -> tr("Withdrawn by the applicant.")
                            "rejected" -> tr("Declined.")
                            else -> tr("Waiting for your review. Tap to open Owner reviews on the Education website.")
                        }
                        "onboarding_kit" -> tr("Your onboarding kit is ready. Tap to download it.")
                        else -> notice.body
                    }
                    Text(prose, style = MaterialTheme.typography.bodySmall, color = t.muted)
                }
            }
        }
        // The message stays under the rows until error is set again.
        error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = t.error) }
    }
}

/** Whether the Owner reviews screen ([OwnerReviewsBrowser]) is open. */
object OwnerReviews {
    /**
     * A Compose state held in an object, so any composable that reads it recomposes when the card
     * sets it to true.
     */
    var open by mutableStateOf(false)
}

/** Marks [notice] read on Core, then hands [update] the list with it read; a failure changes nothing. */
internal suspend fun readNotice(
    notice: Notice,
    client: OnboardingClient,
    notices: List<Notice>,
    update: (List<Notice>) -> Unit,
) {
    // Already-read notices cause no network call and no update.
    if (notice.read) return
    // runCatching swallows any throwable from client.read, so a failed request leaves the list
    // untouched. On success, update receives the list passed in with only the matching id marked
    // read.
    runCatching { client.read(notice.id) }
        .onSuccess { update(notices.map { if (it.id == notice.id) it.copy(read = true) else it }) }
}

/** Downloads the organization's onboarding kit and opens it in the file preview. */
internal suspend fun downloadOnboardingKit(
    client: OnboardingClient,
    organizationId: String,
    social: SocialViewModel,
    filePreview: FilePreviewViewModel?,
    failed: (String) -> Unit,
) {
    // With no file preview available, the message goes to failed and the function returns before
    // any download starts.
    val preview = filePreview ?: return failed(tr("The onboarding kit can't be shown here."))
    // The bytes are captured in the source's lambda. The id is derived from the organization, so
    // organization "42" gives "onboarding-kit:42", while the file name and PDF type are fixed. On
    // failure a CoreError's message is used if it has one, otherwise the generic retry text.
    runCatching { client.kit(organizationId) }
        .onSuccess { bytes ->
            preview.open(
                PreviewSource.Loaded("onboarding-kit:$organizationId", "Momentum-onboarding-kit.pdf", "application/pdf", tr("My Uni")) { bytes },
            )
        }
        .onFailure { failed((it as? CoreError)?.message ?: tr("The onboarding kit couldn't download. Try again.")) }
}

/** The Education website URL signed-in Owner reviews appear at. */
val OWNER_REVIEWS_URL: String
    get() = "${MyUniHostPolicy.ORIGIN}/organizations#reviews"

/**
 * Signed-in area for Owner reviews: one WebView on the Education website.
 * Third-party cookies are off and the page cannot open windows of its own.
 * Back navigates inside the page first and closes the screen at its start.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun OwnerReviewsBrowser(close: () -> Unit) {
    val t = Momentum.tokens
    // Set from the factory so BackHandler can query and move through the page's history.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    BackHandler {
        val page = webView
        // Back first steps through the WebView's own history and calls close only when no earlier
        // page remains.
        if (page != null && page.canGoBack()) page.goBack() else close()
    }
    Column(Modifier.fillMaxSize().background(t.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(
            Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = close, modifier = Modifier.size(48.dp)) {
                RoleIcon("close", contentDescription = tr("Close"), tint = t.text)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    tr("Owner reviews"),
                    modifier = Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleLarge,
                    color = t.text,
                )
                // Shows the origin's host under the title, or an empty string if the origin parses
                // without a host.
                Text(
                    Uri.parse(MyUniHostPolicy.ORIGIN).host.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = t.muted,
                )
            }
        }
        // The message appears above the WebView, which stays in the layout either way.
        if (loadFailed) {
            Text(
                tr("The Education website couldn't load. Try again when you're connected."),
                modifier = Modifier.padding(16.dp),
                color = t.error,
            )
        }
        AndroidView(
            // Third-party cookies are denied, scripts cannot open windows, and
            // the page gets no file or content access. Only an owned origin is
            // loaded.
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    val settings = settings
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    // An https page may not load any http subresource.
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    // Applies to this WebView only, through the process-wide CookieManager.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    webViewClient = object : WebViewClient() {
                        // Returning true cancels a main-frame navigation to a URL the host policy
                        // does not own, and nothing else opens in its place. Subframe requests and
                        // owned URLs return false and load normally.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean = request.isForMainFrame && !MyUniHostPolicy.owned(request.url)

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError,
                        ) {
                            // Errors on subresources such as images or scripts are ignored, and
                            // only a failed main-frame load shows the message.
                            if (request.isForMainFrame) loadFailed = true
                        }
                    }
                    val target = Uri.parse(OWNER_REVIEWS_URL)
                    // The URL is checked against the same policy before loading. If it is not
                    // owned, nothing loads and the failure message shows instead.
                    if (MyUniHostPolicy.owned(target)) {
                        loadUrl(OWNER_REVIEWS_URL)
                    } else {
                        loadFailed = true
                    }
                    // Assigning state here lets BackHandler see the view as soon as it has been
                    // created.
                    webView = this
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
            onRelease = { view ->
                // Stop and free the page when it leaves the tree.
                view.stopLoading()
                view.destroy()
            },
        )
    }
}
