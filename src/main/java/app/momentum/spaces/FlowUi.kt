/*
 * Builds the Flow screen's reel chrome in Compose: the header with its feed picker, the author row
 * and action buttons on each reel, and the post menu sheet. Each piece reads from and writes to a
 * shared SocialViewModel under the "flow" key, using scope, timeline, load and chooseScope for
 * feeds and per-post calls for follows, reports, blocks and deletes. Sponsored reels are found by
 * looking up the post id in the LocalSponsored map, which changes the author row and trims the
 * menu. The menu button owns the open flags for two sheets and swaps one for the other, so they
 * are never shown together. FlowMoreSheet moves between its pages by a local mode string.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import app.momentum.account.ForYou
import app.momentum.account.Post
import app.momentum.account.ServedAd
import app.momentum.account.Mentions
import app.momentum.account.SocialClient
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

/** The Flow feeds: For you, Discover and Following. */
private val FlowLists = listOf("foryou" to "For you", "explore" to "Discover", "following" to "Following")

/**
 * The Flow header: the new-reel button, the feed picker, the Following tab and the messages button.
 */
@Composable
internal fun FlowTopBar(vm: SocialViewModel, onInbox: () -> Unit) {
    val s = vm.scope("flow")
    val loading = vm.timeline("flow").loading
    // The last non-Following feed, so the picker keeps naming it while Following is active.
    var saved by rememberSaveable { mutableStateOf(if (s == "following") "foryou" else s) }
    // Runs after each change of s, so the picker keeps naming the last non-Following feed. For
    // example, foryou → explore → following leaves saved at "explore", and the picker shows
    // "Discover" dimmed.
    LaunchedEffect(s) { if (s != "following") saved = s }
    // Drives the dropdown; every menu item sets it back to false before acting.
    var open by remember { mutableStateOf(false) }
    // saved is seeded from s, or from "foryou" when Flow starts on Following, so this lookup
    // always gets a real key.
    val picked = FlowLists.first { it.first == saved }.second

    /** Tapping the active feed refreshes it; any other feed swaps to it. */
    fun pick(key: String) {
        // Shared by the menu items and the Following tab. Choosing the feed already shown reloads
        // it with bust = true instead of calling chooseScope with the same key.
        if (key == s) vm.load("flow", bust = true) else vm.chooseScope("flow", key)
    }

    // The gradient fades from half-opaque black to clear, so white icons stay readable over the
    // reel. The status-bar inset padding keeps the controls below the system bar.
    Row(
        Modifier
            .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.5f), Color.Transparent)))
            .windowInsetsPadding(WindowInsets.statusBars)
            .fillMaxWidth()
            .heightIn(min = Geometry.headerMin)
            .padding(start = 4.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // New reel.
        IconButton(onClick = { vm.startCompose("flow") }, Modifier.size(Geometry.touch)) {
            Icon(
                Icons.Filled.Add,
                contentDescription = tr("Start a new reel"),
                tint = Color.White,
                modifier = Modifier.size(26.dp),
            )
        }
        Spacer(Modifier.width(4.dp))
        // The picker names the current feed; its menu lists every feed plus a refresh item.
        Box {
            // mergeDescendants makes label and arrow one node for screen readers; it counts as
            // selected only while a non-Following feed is active.
            Row(
                Modifier
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.DropdownList, onClickLabel = tr("Choose what Flow shows")) { open = true }
                    .semantics(mergeDescendants = true) { selected = s != "following"; contentDescription = picked }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Full white marks the picker as active; at 60% alpha it shows that Following has
                // taken over.
                Text(tr(picked),
                    color = if (s != "following") Color.White else Color.White.copy(alpha = 0.6f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium)
                Icon(Icons.Filled.ArrowDropDown, null,
                    tint = if (s != "following") Color.White else Color.White.copy(alpha = 0.6f))
            }
            // The menu is anchored to the enclosing Box, so it opens under the picker.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // The active feed gets semi-bold text, a check icon and selected semantics;
                // picking it refreshes it through pick.
                FlowLists.forEach { (key, label) ->
                    DropdownMenuItem(
                        text = {
                            Text(tr(label),
                                fontWeight = if (key == s) FontWeight.SemiBold else FontWeight.Normal)
                        },
                        onClick = {
                            open = false
                            pick(key)
                        },
                        modifier = Modifier.semantics { selected = key == s },
                        trailingIcon = if (key == s) {
                            { Icon(Icons.Filled.Check, null) }
                        } else null,
                    )
                }
                // Separates the feed choices from the actions that act on the current feed.
                HorizontalDivider()
                // Reloads whichever feed is active, with bust = true, so it acts like choosing the
                // active feed again.
                DropdownMenuItem(
                    text = { Text(tr("Refresh")) },
                    onClick = { open = false; vm.load("flow", bust = true) },
                    leadingIcon = { Icon(Icons.Filled.Refresh, null) },
                )
                // For you starts again from who you follow and what's popular.
                if (s == "foryou") DropdownMenuItem(text = { Text(tr("Reset For you")) }, onClick = { open = false; vm.resetForYou() })
            }
        }
        // Following tab: refreshes when already active, otherwise switches to it.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClickLabel = if (s == "following") tr("Refresh") else null) {
                    // Switches to Following, or reloads it when it is already active; the click
                    // label "Refresh" is set only in that second case.
                    pick("following")
                }
                .semantics {
                    selected = s == "following"
                    // Tab role and selected state let screen readers announce the tab and say
                    // whether it is the current one.
                    role = Role.Tab
                }
                .padding(horizontal = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(tr("Following"),
                color = if (s == "following") Color.White else Color.White.copy(alpha = 0.6f),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium)
        }
        // Follows the flow timeline's loading flag, so it also spins during refreshes started from
        // the menu or the tab.
        if (loading) {
            CircularProgressIndicator(Modifier.padding(start = 4.dp).size(16.dp),
                color = Color.White, strokeWidth = 2.dp)
        }
        // Takes all remaining width, which pushes the messages button to the far end.
        Spacer(Modifier.weight(1f))
        // Inbox — messages, on the right.
        IconButton(onClick = onInbox, modifier = Modifier.size(Geometry.touch)) {
            Icon(Icons.Filled.Email, tr("Messages"), tint = Color.White)
        }
    }
}

/** The author row on a Flow reel: sponsored label, avatar and name, and a Follow button. */
@Composable
internal fun FlowAuthorRow(post: Post, vm: SocialViewModel) {
    // Called with the author id when the author has no organization.
    val open = LocalOpenProfile.current
    // The ad this sponsored reel is running, if any.
    val ad = LocalSponsored.current[post.id]
    Column(Modifier, horizontalAlignment = Alignment.Start) {
        // Shown only for posts found in LocalSponsored; onDark = true picks the light text for the
        // reel background.
        ad?.let { SponsoredLabel(it, true) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Avatar + name; opens the author's organization or profile.
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        enabled = post.authorId.isNotBlank(),
                        onClickLabel = "Open ${post.name}'s profile",
                    ) {
                        // Reported before navigating, so the action is recorded on both the
                        // organization and profile branches.
                        vm.postAction(post, "profile")
                        // Copied to a local so the null check below smart-casts it to non-null.
                        val org = post.org
                        // Posts made for an organization open that organization; all other posts
                        // open the author's profile. The whole row is disabled when authorId is
                        // blank, so neither branch runs without an author.
                        if (org != null) {
                            vm.openOrganization(org.id)
                        } else {
                            open(post.authorId)
                        }
                    }
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An organization logo wins. If there is no organization or no logo, the photo is
                // looked up by author id.
                val authorAv = post.org?.logo ?: LocalKnownPhoto.current(post.authorId)
                ProfileAvatar(post.name, authorAv, vm, 36.dp)
                Text(post.name, Modifier.padding(start = 10.dp), color = Color.White, fontWeight = FontWeight.SemiBold,
                     style = MaterialTheme.typography.titleSmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The verified mark for official organization accounts.
                if (post.org?.official == true) {
                    OfficialBadge(Modifier.padding(start = 6.dp))
                }
            }
            // All four checks must pass: not already followed, not the viewer's own post by
            // vm.isMine, a non-blank author id, and not the viewer's own profile id. If any one
            // fails, the button is hidden.
            if (!post.following && !vm.isMine(post) && post.authorId.isNotBlank() && post.authorId != vm.myProfileId) {
                // The translated label goes only to the click action for screen readers; the
                // visible text is just "Follow".
                val follow = tr("Follow {0}", post.name)
                Box(
                    Modifier
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClickLabel = follow, role = Role.Button) { vm.followAuthor(post) }
                        .padding(horizontal = 4.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The outline is drawn on the text, while the outer Box keeps the touch target
                    // at least 48dp high.
                    Text(tr("Follow"), color = Color.White, fontWeight = FontWeight.SemiBold,
                         style = MaterialTheme.typography.labelLarge,
                         modifier = Modifier
                             .border(1.dp, Color.White.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
                             .padding(horizontal = 12.dp, vertical = 5.dp))
                }
            }
        }
    }
}

/** Three-dot overflow on a reel → the shared post menu (the sheet below). */
@Composable
internal fun FlowMoreButton(post: Post, vm: SocialViewModel) {
    // The menu and threads flags are kept apart. openThreads clears one and sets the other, so the
    // threads sheet replaces the menu.
    var open by remember { mutableStateOf(false) }
    // The threads-about-this-reel sheet, opened from the menu in its place.
    var threadsOpen by remember { mutableStateOf(false) }
    // Sponsored reels get a trimmed menu.
    val sponsored = LocalSponsored.current[post.id] != null
    // Never shown active and has no count; tapping only opens the menu sheet.
    FlowAction("more", "More options", false, null) { open = true }
    if (open) FlowMoreSheet(post, vm, sponsored, openThreads = { open = false; threadsOpen = true }, dismiss = { open = false })
    // Dismissing the threads sheet clears its flag and removes it from composition.
    if (threadsOpen) ThreadsAboutSheet(post, vm) { threadsOpen = false }
}

/**
 * The short post menu.
 *
 * @param sponsored  the post is a sponsored reel; hides the "Not interested" row.
 * @param openThreads  opens the Pulse threads sheet for this post.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun FlowMoreSheet(post: Post, vm: SocialViewModel, sponsored: Boolean, openThreads: () -> Unit, dismiss: () -> Unit) {
    val tokens = Momentum.tokens
    // Decides between Delete for the viewer's own posts and Report/Block for everyone else's.
    val mine = vm.isMine(post)
    // Remembered inside the sheet. The sheet leaves composition whenever it closes, so each
    // opening starts again at "menu".
    var mode by remember { mutableStateOf("menu") }   // "menu" | "report" | "block" | "delete" | "why"
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = tokens.surface,
        shape = RoundedCornerShape(topStart = Geometry.sheet, topEnd = Geometry.sheet),
        dragHandle = { BottomSheetDefaults.DragHandle(color = tokens.muted) },
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 8.dp, end = 8.dp, bottom = 24.dp)) {
            // Any value not matched below falls to the else branch and shows the main menu.
            when (mode) {
                "why" -> {
                    SheetTitle(tr("Why you're seeing this"))
                    // The first reason depends only on whether the viewer follows the author.
                    Text(
                        tr(if (post.following) "From people you follow" else "Suggested for you based on your interests"),
                        color = tokens.text, style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                    // The ranked reason, when For-you ranking produced one for this post.
                    vm.forYouWhy[post.id]?.let { r ->
                        Text("✦ " + whyText(r.top), color = tokens.muted,
                             style = MaterialTheme.typography.bodyMedium,
                             modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                    }
                    // Show less from this author.
                    if (!mine) {
                        // Not shown for your own posts. It acts, then closes the whole sheet.
                        SheetRow("like-off", tr("Show less from {0}", post.name), danger = false) {
                            vm.showLessFrom(post); dismiss()
                        }
                    }
                    // Show less about each of the post's hashtags.
                    Mentions.hashtags(post.caption).forEach { tag ->
                        SheetRow("tag", tr("Show less about #{0}", tag), danger = false) { vm.showLessAbout(tag); dismiss() }
                    }
                }
                "report" -> {
                    // Each reason is shown translated, but vm.report gets the untranslated reason
                    // string.
                    SheetTitle(tr("Report this post"))
                    SocialClient.REPORT_REASONS.forEach { reason ->
                        SheetRow("flag", tr(reason), danger = false) { vm.report(post, reason); dismiss() }
                    }
                }
                "delete", "block" -> {
                    // Delete and Block share one confirmation layout; mode picks the title, the
                    // body and the action.
                    SheetTitle(if (mode == "delete") tr("Delete this post?") else tr("Block {0}?", post.name))
                    Text(tr(if (mode == "delete") "It's removed for everyone. This can't be undone."
                            else "You won't see each other's posts, and they can't message you. You can unblock them in Settings › Privacy."),
                         color = tokens.muted, style = MaterialTheme.typography.bodyMedium,
                         modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top) {
                        // Cancel closes the whole sheet rather than going back to the main menu.
                        TextButton(onClick = dismiss, modifier = Modifier.heightIn(min = 48.dp)) { Text("Cancel") }
                        // The action runs first, and then the sheet is dismissed.
                        TextButton(onClick = {
                            if (mode == "delete") vm.delete(post) else vm.block(post)
                            dismiss()
                        }, modifier = Modifier.heightIn(min = 48.dp)) {
                            // The error colour marks the confirming button as destructive.
                            Text(tr(if (mode == "delete") "Delete" else "Block"), color = tokens.error)
                        }
                    }
                }
                else -> { // "menu"
                    // Negative feedback — never on ads or your own posts.
                    if (!mine && !sponsored) {
                        // Shown only for other people's posts that are not sponsored, which is the
                        // row the sponsored flag removes.
                        SheetRow("eye", tr("Not interested"), danger = false) {
                            vm.notInterested(post); dismiss()
                        }
                    }
                    // Changes the page in place; the sheet stays open.
                    SheetRow("info", tr("Why you're seeing this"), danger = false) { mode = "why" }
                    // The caller closes this sheet and opens the threads sheet instead.
                    SheetRow("pulse", tr("Pulse threads about this reel"), danger = false) { openThreads() }
                    if (!mine) {
                        // Tip via UPI, when it is available.
                        LocalUpi.current?.takeIf { it.available }?.let { upi ->
                            SheetRow("upi", tr("₹ Send {0} a tip (demo)", post.name.substringBefore(' ')), danger = false) {
                                // The sheet closes before the tip starts. The label uses only the
                                // part of the name before its first space, or the whole name when
                                // it has no space.
                                dismiss()
                                upi.tip(post)
                            }
                        }
                        // Both rows only change the page; nothing is reported or blocked until a
                        // choice or confirmation on the next page.
                        SheetRow("flag", tr("Report post"), danger = false) { mode = "report" }
                        SheetRow("blocked", tr("Block this person"), danger = true) { mode = "block" }
                    } else {
                        // Opens the delete confirmation; the post is not deleted from here.
                        SheetRow("close", tr("Delete this post"), danger = true) { mode = "delete" }
                    }
                }
            }
        }
    }
}

/**
 * A titleLarge line marked as a heading, so screen readers can jump between sheet pages by
 * heading.
 */
@Composable
private fun SheetTitle(text: String) {
    val tokens = Momentum.tokens
    Text(text, color = tokens.text, style = MaterialTheme.typography.titleLarge,
         modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).semantics { heading() })
}

/**
 * One tappable sheet row at least 56dp high. The icon has no content description because the label
 * text already names the action.
 */
@Composable
private fun SheetRow(icon: String, label: String, danger: Boolean = false, onClick: () -> Unit) {
    val tokens = Momentum.tokens
    // The danger flag colours both icon and label.
    val color = if (danger) tokens.error else tokens.text   // neutral ink; red only for destructive rows
    // Clipping before clickable keeps the ripple inside the rounded shape.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        RoleIcon(icon, null, tint = color, size = 22.dp)
        Text(label, color = color, style = MaterialTheme.typography.bodyLarge,
             maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

/** The served ad behind each sponsored post id; empty where no ads run. */
val LocalSponsored: ProvidableCompositionLocal<Map<String, ServedAd>> = staticCompositionLocalOf { emptyMap() }

/** The "Sponsored" line over a sponsored post's author row. */
@Composable
internal fun SponsoredLabel(ad: ServedAd, onDark: Boolean) {
    val tokens = Momentum.tokens
    // Screen readers hear "Sponsored post" instead of the short visible word.
    Text(
        tr("Sponsored"),
        Modifier.padding(horizontal = 8.dp).semantics { contentDescription = tr("Sponsored post") },
        color = if (onDark) Color.White.copy(alpha = 0.8f) else tokens.muted,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** The verified mark of an official organization account. */
@Composable
internal fun OfficialBadge(modifier: Modifier = Modifier) {
    // Tinted with the selected token and described as "Official account" for screen readers.
    RoleIcon("verified", tr("Official account"), modifier, tint = Momentum.tokens.selected, size = 16.dp)
}

/** One reel action: an icon with its label for screen readers and an optional count under it. */
@Composable
internal fun FlowAction(role: String, label: String, active: Boolean, count: String?, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple stays rounded. heightIn follows clickable so the
    // tap area is at least 48dp high.
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = tr(label), role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The same translated label serves as the click label and as the icon description; active
        // draws the icon in its selected state.
        RoleIcon(role, tr(label), selected = active, tint = Color.White, size = 28.dp)
        // The count line appears only when a count string is given.
        if (count != null) Text(count, color = Color.White, style = MaterialTheme.typography.labelSmall)
    }
}

/** The For-you reason line; word arguments are translated too. */
internal fun whyText(term: ForYou.Term): String =
    tr(term.template, *(if (term.wordArgs) term.args.map { tr(it) } else term.args).toTypedArray())
