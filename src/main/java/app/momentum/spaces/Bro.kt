/*
 * Compose UI for an in-app web browser where every screen reads and writes one shared
 * BroController: its address text, active tab, tab and bookmark lists, load progress, open sheet
 * name and pending insecure URL. BroPage shows the home screen of saved links while the active
 * tab's URL is blank, and BroWeb otherwise. BroAddressBar sits beside them and edits the same
 * address that BroWeb's loads and BroHome's link clicks go through. BroWeb builds one WebView per
 * active tab id, registers it as bro.web, restores or loads it, and saves state and unregisters it
 * when the tab changes. BroSheets shows the insecure-page dialog and a bottom sheet picked by the
 * sheet string, with an empty string meaning no sheet.
 */
package app.momentum.spaces

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.momentum.design.Geometry
import app.momentum.design.IslandScrollState
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/**
 * Declared on RowScope so the field can take weight(1f) and share the row with the reload button,
 * which appears only while a page is loaded.
 */
@Composable
fun RowScope.BroAddressBar(bro: BroController) {
    val tokens = Momentum.tokens
    val focus = LocalFocusManager.current
    // Each keystroke is written straight to bro.address, so the field always shows the
    // controller's value; Go clears focus before passing the typed text to bro.go.
    BasicTextField(
        value = bro.address,
        onValueChange = { bro.address = it },
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = tokens.text),
        cursorBrush = SolidColor(tokens.selected),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { focus.clearFocus(); bro.go(bro.address) }),
        singleLine = true,
        modifier = Modifier.weight(1f)
            .heightIn(min = 44.dp)
            .semantics { contentDescription = "Search or enter address" },
        decorationBox = { field ->
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(tokens.raised).heightIn(min = 44.dp).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val secure = bro.tab.url.startsWith("https://")
                RoleIcon(
                    if (secure) "lock" else "search",
                    contentDescription = if (secure) "Secure connection" else null,
                    tint = tokens.muted,
                    size = 16.dp,
                )
                // The placeholder is drawn in the same Box as the editable text and only while the
                // address is empty; field() must still be called or no typed text would appear.
                Box(Modifier.weight(1f).padding(start = 8.dp), contentAlignment = Alignment.TopStart) {
                    if (bro.address.isEmpty()) {
                        Text("${"Search or enter address".tr()}", color = tokens.muted, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                    }
                    field()
                }
            }
        },
    )
    // A blank URL means the home screen is showing, so there is nothing to reload.
    if (bro.tab.url.isNotBlank()) {
        IconButton(
            onClick = bro::reload,
            modifier = Modifier.size(44.dp),
        ) {
            Icon(
                Icons.Outlined.Refresh,
                contentDescription = "Reload page",
                tint = tokens.text,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * Picks home or web content from the active tab's URL and overlays a thin progress bar on top of
 * either.
 */
@Composable
fun BroPage(bro: BroController, scroll: IslandScrollState) {
    val tokens = Momentum.tokens
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on the URL, so it reruns each time the tab's URL changes; once a page URL is set,
    // focus and the keyboard are dropped so they don't cover the page.
    LaunchedEffect(bro.tab.url) {
        if (bro.tab.url.isNotBlank()) { focus.clearFocus(); keyboard?.hide() }
    }
    // Back is only intercepted while the controller reports history or a page is showing; on a
    // blank tab with no history the handler is off and system back passes through.
    BackHandler(enabled = bro.canBack || bro.tab.url.isNotBlank()) { bro.back() }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (bro.tab.url.isBlank()) BroHome(bro) else BroWeb(bro, scroll)
        // Drawn after the content inside the Box, so it sits over the top edge; it disappears once
        // progress reaches 1f, and the transparent track shows only the filled part.
        if (bro.progress < 1f) {
            LinearProgressIndicator(
                progress = { bro.progress },
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = tokens.selected,
                trackColor = Color.Transparent,
            )
        }
    }
}

/**
 * Home screen for a blank tab: heading, current engine, tiles for saved links and a note that data
 * stays on the device.
 */
@Composable
private fun BroHome(bro: BroController) {
    val tokens = Momentum.tokens
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Geometry.gutter, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("${"Browsing, with control".tr()}", style = MaterialTheme.typography.headlineMedium, color = tokens.text, modifier = Modifier.semantics { heading() })
        Text(tr("Searching with {0}. Change it in More.", bro.engine), style = MaterialTheme.typography.bodyMedium, color = tokens.muted)
        Text("${"Saved pages".tr()}", style = MaterialTheme.typography.titleMedium, color = tokens.text)
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Shortcuts come first, then at most five bookmarks, and distinctBy keeps the first
            // entry per URL; shortcuts [a, b] with bookmarks [b, c, d, e, f, g] become [a, b, c,
            // d, e, f].
            val links = buildList { addAll(bro.shortcuts); addAll(bro.bookmarks.take(5)) }.distinctBy { it.url }
            links.forEach { link ->
                Column(
                    Modifier.width(92.dp).clip(RoundedCornerShape(20.dp))
                        .clickable(onClickLabel = "Open ${link.title}") { bro.open(link.url) }
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Box(
                        Modifier.size(56.dp).clip(RoundedCornerShape(18.dp)).background(tokens.raised),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The tile letter is the first character of the title, uppercased; an
                        // empty title gives an empty tile.
                        Text(link.title.take(1).uppercase(), color = tokens.selected, style = MaterialTheme.typography.titleLarge)
                    }
                    Text(
                        link.title,
                        style = MaterialTheme.typography.labelMedium,
                        color = tokens.text,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        Text(
            "Device sync is not connected yet. Your tabs and bookmarks stay on this phone.".tr(),
            style = MaterialTheme.typography.bodySmall,
            color = tokens.muted,
        )
    }
}

/**
 * Lint is suppressed because JavaScript is switched on below.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun BroWeb(bro: BroController, scroll: IslandScrollState) {
    // onDispose runs whenever activeId changes or the page leaves composition, so the controller
    // is asked to save state each time the user switches tabs or goes back to the home screen.
    DisposableEffect(bro.activeId) {
        onDispose { bro.saveState() }
    }
    // A fresh WebView per active tab.
    key(bro.activeId) {
        // Inside key, a new activeId discards this AndroidView and runs factory again; onRelease
        // clears bro.web only if it still points at the released view, so a newer tab's WebView
        // stays registered, and then destroys the old one.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // Fills the parent so the page covers the whole Box under the progress bar.
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    // JavaScript and DOM storage are on; file and content access, mixed content,
                    // extra windows and script-opened popups are all off, and Safe Browsing is on.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.setSupportMultipleWindows(false)
                    settings.safeBrowsingEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    // Third-party cookies are refused for this WebView.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    webViewClient = BroWebViewClient(bro)
                    webChromeClient = BroWebChromeClient(bro)
                    // Downloads are not handled in the app: a status message is set and the URL is
                    // handed to openOutside.
                    setDownloadListener { url, _, _, _, _ ->
                        bro.status = "Downloads open in your phone's browser."
                        bro.openOutside(url!!)
                    }
                    // old - y is positive when scrolling toward the top and negative when
                    // scrolling down; going from 300 to 340 passes -40f to scroll.onScroll.
                    setOnScrollChangeListener { _, _, y, _, old -> scroll.onScroll((old - y).toFloat()) }
                    // Registered before loading, so the controller can already reach this view
                    // while the restore or the first load runs.
                    bro.web = this
                    // restoreInto reports whether saved state was applied; when it returns false,
                    // the tab's URL is loaded fresh.
                    if (!bro.restoreInto(this)) loadUrl(bro.tab.url)
                }
            },
            onRelease = {
                if (bro.web === it) bro.web = null
                it.destroy()
            },
        )
    }
}

/** Bro's warning dialog for insecure pages and its tabs, bookmarks and more sheets. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BroSheets(bro: BroController) {
    // The dialog shows while bro.insecure holds a URL; dismissing it and both buttons reset it to
    // null, and only "Open outside" passes the URL on to openOutside.
    val tokens = Momentum.tokens
    bro.insecure?.let { wanted ->
        AlertDialog(
            onDismissRequest = { bro.insecure = null },
            title = { Text("Connection is not secure".tr()) },
            text = { Text("Momentum opens secure pages inside so it can block trackers and show open tabs. Open this page in your phone browser instead?".tr()) },
            confirmButton = { TextButton(onClick = { bro.insecure = null; bro.openOutside(wanted) }) { Text("Open outside".tr()) } },
            dismissButton = { TextButton(onClick = { bro.insecure = null }) { Text("Stay inside".tr()) } },
        )
    }
    // An empty sheet name means no sheet; the early return comes after the dialog, so the dialog
    // can show without a sheet.
    if (bro.sheet.isEmpty()) return
    // skipPartiallyExpanded makes the sheet open fully instead of stopping half way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing the sheet sets the name back to the empty string, which hides it on the next
    // composition.
    ModalBottomSheet(
        onDismissRequest = { bro.sheet = "" },
        sheetState = sheetState,
        containerColor = tokens.surface,
        shape = RoundedCornerShape(topStart = Geometry.sheet, topEnd = Geometry.sheet),
    ) {
        // Scrolls so long tab or bookmark lists stay reachable; the bottom padding keeps the last
        // row clear of the sheet edge.
        Column(
            Modifier.padding(horizontal = 24.dp)
                .padding(bottom = 32.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // "tabs" and "bookmarks" select their lists; any other non-empty name falls through to
            // the More content.
            when (bro.sheet) {
                "tabs" -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Tabs".tr(),
                            style = MaterialTheme.typography.headlineMedium,
                            color = tokens.text,
                            modifier = Modifier.weight(1f).semantics { heading() },
                        )
                        // New tab leaves the sheet open, so the new tab shows in the list at once.
                        OutlinedButton(
                            onClick = bro::newTab,
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) { Text("New tab".tr(), color = tokens.selected) }
                    }
                    // The active tab is found by comparing ids with activeId and gets a tinted
                    // background; tapping a row selects that tab and leaves the sheet open, while
                    // the close button closes only that tab.
                    bro.tabs.forEach { tab ->
                        val active = tab.id == bro.activeId
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                                .background(if (active) tokens.selected.copy(alpha = 0.16f) else tokens.raised)
                                .clickable(onClickLabel = "Switch to tab") { bro.select(tab.id) }
                                .padding(start = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                                Text(tab.title, style = MaterialTheme.typography.titleMedium, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A blank URL is a tab still on the home screen, so it is labelled
                                // "New tab" instead.
                                Text(tab.url.ifBlank { "New tab".tr() }, style = MaterialTheme.typography.bodySmall, color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            IconButton(onClick = { bro.close(tab.id) }, modifier = Modifier.size(48.dp)) {
                                RoleIcon("close", "Close tab", tint = tokens.muted, size = 20.dp)
                            }
                        }
                    }
                }
                "bookmarks" -> {
                    Text("Bookmarks".tr(), style = MaterialTheme.typography.headlineMedium, color = tokens.text, modifier = Modifier.semantics { heading() })
                    // Adding or removing a bookmark needs a loaded page; the label follows
                    // isBookmarked and flips after each toggle.
                    if (bro.tab.url.isNotBlank()) {
                        OutlinedButton(onClick = bro::toggleBookmark, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                            Text((if (bro.isBookmarked) "Remove this page" else "Bookmark this page").tr(), color = tokens.selected)
                        }
                    }
                    // The empty-list text shows alongside the toggle button, so a loaded page can
                    // still be bookmarked from here.
                    if (bro.bookmarks.isEmpty()) {
                        Text("No bookmarks yet.".tr(), style = MaterialTheme.typography.bodyMedium, color = tokens.muted)
                    }
                    // Tapping a bookmark clears the sheet name first and then opens the link, so
                    // the sheet closes as the page loads; the close button removes only that
                    // bookmark.
                    bro.bookmarks.forEach { link ->
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(tokens.raised)
                                .clickable { bro.sheet = ""; bro.open(link.url) }
                                .padding(start = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(Modifier.weight(1f).padding(vertical = 12.dp)) {
                                Text(link.title, style = MaterialTheme.typography.titleMedium, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(link.url, style = MaterialTheme.typography.bodySmall, color = tokens.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                            IconButton(onClick = { bro.removeBookmark(link) }, modifier = Modifier.size(48.dp)) {
                                RoleIcon("close", "Remove bookmark", tint = tokens.muted, size = 20.dp)
                            }
                        }
                    }
                }
                else -> {
                    Text("More".tr(), style = MaterialTheme.typography.headlineMedium, color = tokens.text, modifier = Modifier.semantics { heading() })
                    Text("Search engine".tr(), style = MaterialTheme.typography.labelLarge, color = tokens.muted)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The engine names are fixed strings, and selection is plain string
                        // equality with bro.engine, so chooseEngine must store exactly the same
                        // string for the chip to show as selected.
                        listOf("DuckDuckGo", "Google", "Bing").forEach { engine ->
                            val selected = bro.engine == engine
                            Box(
                                Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(50))
                                    .background(if (selected) tokens.selected else tokens.raised)
                                    .clickable(role = Role.RadioButton) { bro.chooseEngine(engine) }
                                    .padding(horizontal = 16.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(engine, color = if (selected) tokens.onAction else tokens.text, style = MaterialTheme.typography.labelLarge)
                            }
                        }
                    }
                    // Only offered while a page is loaded; it closes the sheet before passing the
                    // current URL to openOutside.
                    if (bro.tab.url.isNotBlank()) {
                        TextButton(onClick = { bro.sheet = ""; bro.openOutside(bro.tab.url) }, modifier = Modifier.heightIn(min = 48.dp)) {
                            Text("Open this page in phone browser".tr(), color = tokens.selected)
                        }
                    }
                    // Clearing data leaves the sheet open; the red label marks it as destructive.
                    TextButton(onClick = bro::clearData, modifier = Modifier.heightIn(min = 48.dp)) {
                        Text("Clear browsing data on this phone".tr(), color = tokens.error)
                    }
                    Text("Private tabs are coming soon.".tr(), style = MaterialTheme.typography.bodySmall, color = tokens.muted)
                }
            }
        }
    }
}
