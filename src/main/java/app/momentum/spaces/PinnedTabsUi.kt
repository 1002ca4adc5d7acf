/*
 * Draws the feed's tab strip, the sheet for pinning a topic, the trending hashtag list and a pin
 * toggle for a single hashtag. ScopeChipRow lays out the built-in tabs, then the pinned tabs from
 * FeedPins, all as one ScopePill chip, and records each chip's x offset so the selected one can be
 * scrolled into view. The "+" chip opens PinSheet, which builds suggestions and calls
 * model.pinTopic. A true result switches to the new tab and closes the sheet; a false one shows
 * the 8-pin limit message. TrendingSection and PinTagButton read model.trending and FeedPins, and
 * report back through callbacks or model.notice.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.momentum.account.Interests
import app.momentum.account.TrendingTag
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/** Human text for a pinned scope id; hashtags stay verbatim. */
private fun pinLabel(pin: String): String =
    if (Pins.isTag(pin)) pin else tr(Pins.label(pin))

/**
 * The single tab chip used for the built-in tabs and every pinned tab alike.
 * [longClick] adds the long-press menu action (with an accessibility label);
 * the caller anchors the dropdown under the tab.
 */
@Composable
private fun ScopePill(
    label: String,
    on: Boolean,
    click: () -> Unit,
    longClick: (() -> Unit)? = null,
    description: String? = null,
    modifier: Modifier = Modifier,
) {
    val t = Momentum.tokens
    // A long-press handler turns on combinedClickable, which also gives accessibility services a
    // labelled long-click action. Without one, the chip is a plain clickable with no long-press at
    // all.
    val tap = if (longClick != null) {
        Modifier.combinedClickable(
            onClick = click,
            onLongClickLabel = tr("Remove or move"),
            onLongClick = longClick,
        )
    } else {
        Modifier.clickable(onClick = click)
    }
    // Order matters here. The clip comes before the background and the click modifier, so both the
    // fill and the ripple stay inside the pill. Padding comes last, so the 16dp side margins still
    // respond to taps.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(50))
            .background(
                if (on) t.selected.copy(alpha = if (t.isDark) 0.22f else 0.14f) else t.surface,
            )
            .then(tap)
            .semantics {
                // Selection is exposed as tab semantics, and an explicit description, such as the
                // "+" chip's, replaces the spoken label only when one is given.
                this.selected = on
                this.role = Role.Tab
                description?.let { this.contentDescription = it }
            }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Single line, and drawn semibold in the selected colour when on.
        Text(
            label,
            color = if (on) t.selected else t.text,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/** Feed space tabs: For you · Following · Discover, then the user's pinned
 *  topic tabs — one uniform row, built-in and pinned rendered identically.
 *  Selected state auto-scrolls into view; long-press removes a pin or moves
 *  it; the trailing "+" pins a new topic. */
@Composable
fun ScopeChipRow(kind: String, scope: String, model: SocialViewModel, choose: (String) -> Unit) {
    // Opens PinSheet; the sheet's dismiss callback on the next line resets it to false.
    var showPin by remember { mutableStateOf(false) }
    // The pin whose long-press menu is open, or null. Only the menu whose pin equals this value is
    // expanded, so at most one menu shows at a time.
    var longPressed by remember { mutableStateOf<String?>(null) }
    // Read on every composition. Its size is also a key of the scroll effect below.
    val pins = FeedPins.get(kind)
    val scroll = rememberScrollState()
    // Maps a scope string to its chip's x offset inside the Row. It is a plain map, not state, so
    // writing to it from onPlaced never triggers recomposition.
    val positions = remember { mutableMapOf<String, Int>() }
    if (showPin) PinSheet(kind, model) { showPin = false }
    // Keep the selected tab visible. Keyed on the pin count too, so a
    // freshly-added tab is brought into view.
    LaunchedEffect(scope, pins.size) {
        // Next frame, so positions recorded by onPlaced in the same pass take effect.
        withFrameNanos {}
        // If the selected scope has no recorded chip, for example because it has not been placed
        // yet, the effect stops without scrolling.
        val x = positions[scope] ?: return@LaunchedEffect
        // Counts the chip as visible only when its left edge lies in the left half of the
        // viewport. Example: scroll at 0, viewport 1000, x = 300 is visible; x = 600 is not.
        val vis = x >= scroll.value && x <= scroll.value + scroll.viewportSize / 2
        // Scrolls so the chip sits 48px from the left edge, never below 0. For x = 600 the target
        // is 552; for x = 20 it is 0.
        if (!vis) scroll.animateScrollTo((x - 48).coerceAtLeast(0))
    }
    Row(
        modifier = Modifier.horizontalScroll(scroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Built-in tabs and pinned tabs are the same chip, built-ins first,
        // then the user's pins in their chosen order.
        val chooser = { id: String ->
            Modifier.onPlaced { positions[id] = it.positionInParent().x.toInt() }
        }
        // Built-in tab ids double as scope strings, so their positions are stored under the same
        // keys the effect looks up.
        listOf("foryou" to "For you", "following" to "Following",
            "explore" to "Discover").forEach { (id, label) ->
            ScopePill(tr(label), on = scope == id, click = { choose(id) },
                modifier = chooser(id))
        }
        // idx decides which move actions the menu offers.
        pins.forEachIndexed { idx, pin ->
            val on = Pins.of(scope)?.let { Pins.same(it, pin) } ?: false
            // The Box carries the position recorder, keyed by Pins.scope(pin), the same form
            // passed to choose. It also anchors the DropdownMenu directly under this chip.
            Box(modifier = chooser(Pins.scope(pin)), contentAlignment = Alignment.TopStart) {
                ScopePill(
                    pinLabel(pin), on = on,
                    click = { choose(Pins.scope(pin)) },
                    longClick = { longPressed = pin },
                )
                // Long-press menu, anchored under its tab.
                DropdownMenu(expanded = longPressed == pin,
                    onDismissRequest = { longPressed = null }) {
                    // Closes the menu before unpinning, so no expanded state is left pointing at a
                    // removed pin.
                    DropdownMenuItem(
                        text = { Text(tr("Remove from pinned")) },
                        onClick = { longPressed = null; model.unpinTopic(kind, pin) },
                    )
                    // No "Move left" on the first pin and no "Move right" on the last. A single
                    // pin therefore offers only removal.
                    if (idx > 0) DropdownMenuItem(
                        text = { Text(tr("Move left")) },
                        onClick = { longPressed = null; FeedPins.move(kind, pin, -1) },
                    )
                    if (idx < pins.lastIndex) DropdownMenuItem(
                        text = { Text(tr("Move right")) },
                        onClick = { longPressed = null; FeedPins.move(kind, pin, +1) },
                    )
                }
            }
        }
        // The click handler is passed positionally. The "+" chip has no long-press and no entry in
        // positions, so it is never scroll-targeted.
        ScopePill("+", on = false, { showPin = true }, description = tr("Pin a topic"))
    }
}

/** "Pin a topic" sheet: suggestions from the user's declared interests and
 *  from hashtags seen in recent posts, plus a typed #hashtag. At most 8 pins. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PinSheet(kind: String, model: SocialViewModel, dismiss: () -> Unit) {
    val t = Momentum.tokens
    val ctx = LocalContext.current
    val cur = FeedPins.get(kind)
    // The limit is 8. It disables the text field, the Add button and every suggestion chip.
    val full = cur.size >= 8
    // Typed text survives configuration changes; the error on the next line uses plain remember
    // and resets.
    var text by rememberSaveable { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed only when the current pins change. Inputs are the user's interests, tags from
    // recent captions followed by trending tag text, and the current pins.
    val suggestions = remember(cur) {
        Pins.suggestions(
            InterestPrefs.get(ctx, FeedPins.user),
            // Tags from recent captions, then the trending tags.
            model.recentCaptions(kind) +
                (model.trending.orEmpty().map { it.tag }),
            cur,
        )
    }
    val state = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    // On success it selects the new tab's scope, then closes the sheet. On failure the sheet stays
    // open with the limit message.
    fun pin(id: String) {
        if (model.pinTopic(kind, id)) {
            // Open the new tab right away.
            model.chooseScope(kind, Pins.scope(id))
            dismiss()
        } else {
            error = tr("You can pin up to 8 topics. Long-press a tab to remove one.")
        }
    }
    fun typed() {
        // Pins.normalize returning null is treated as an invalid hashtag and reported; any
        // non-null id goes through pin.
        val id = Pins.normalize(text)
        if (id == null) error = tr("Use letters, numbers or _ after the #.") else pin(id)
    }
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = state,
        containerColor = t.bg,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                start = Geometry.gutter, end = Geometry.gutter, bottom = 32.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                tr("Pin a topic"),
                style = MaterialTheme.typography.titleLarge,
                color = t.text,
                modifier = Modifier.semantics { heading() },
            )
            // The count line uses cur.size, so it updates after each pin or unpin.
            Text(
                tr("It shows as a tab here, with Discover posts about it. {0} of 8 pinned.", cur.size),
                style = MaterialTheme.typography.bodyMedium,
                color = t.muted,
            )
            // Typed entry — works for any hashtag, declared or not. When full,
            // the field and Add are disabled.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Input is capped at 51 characters, and any edit clears a previous error. The
                // keyboard Done action calls typed directly, without the Add button's non-blank
                // check.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it.take(51)
                        error = null
                    },
                    enabled = !full,
                    singleLine = true,
                    label = { Text(tr("Pin a hashtag")) },
                    placeholder = { Text("#SuperBowl") },
                    shape = RoundedCornerShape(24.dp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { typed() }),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = t.selected,
                        unfocusedBorderColor = t.border.copy(alpha = 0.5f),
                    ),
                    modifier = Modifier.weight(1f),
                )
                // Enabled only while below the limit and the text is not blank.
                Button(
                    onClick = ::typed,
                    enabled = !full && text.isNotBlank(),
                    modifier = Modifier.heightIn(min = 48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = t.action,
                        contentColor = t.onAction,
                    ),
                ) { Text(tr("Add")) }
            }
            (error ?: if (full) tr("You can pin up to 8 topics. Long-press a tab to remove one.") else null)
                ?.let {
                    // An explicit error takes priority. When there is none and the list is full,
                    // the limit message is shown on its own.
                    Text(it, style = MaterialTheme.typography.bodySmall, color = t.error)
                }
            // Splits the suggestions by whether they are hashtags, keeping the original order
            // within each group.
            val interests = suggestions.filter { !Pins.isTag(it) }
            val seen = suggestions.filter { Pins.isTag(it) }
            if (interests.isNotEmpty()) {
                SuggestionGroup(tr("From your interests"), interests, enabled = !full, ::pin)
            }
            // Hashtags observed in recent posts.
            if (seen.isNotEmpty()) {
                SuggestionGroup(tr("Seen in recent posts"), seen, enabled = !full, ::pin)
            }
            // The hint appears only when both groups are empty.
            if (suggestions.isEmpty()) {
                Text(
                    tr("Pick interests in Settings › Your interests, or type a #hashtag."),
                    style = MaterialTheme.typography.bodySmall,
                    color = t.muted,
                )
            }
        }
    }
}

/**
 * Shows a title and then a wrapping row of tappable "+ label" chips, calling pick with the raw id.
 * When disabled, chips ignore taps and draw their text muted.
 */
@Composable
private fun SuggestionGroup(title: String, items: List<String>, enabled: Boolean, pick: (String) -> Unit) {
    val t = Momentum.tokens
    Text(title, style = MaterialTheme.typography.titleSmall, color = t.text)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Interest ids found by Interests.byId get their emoji followed by two spaces. Unknown
        // interests and hashtags get no prefix, giving "+ #tag" or "+ <emoji>  Label".
        items.forEach { id ->
            // Interest suggestions lead with their emoji; tags have no prefix.
            val prefix = if (Pins.isTag(id)) "" else
                Interests.byId(id)?.emoji?.let { "$it  " }.orEmpty()
            Box(
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(50))
                    .background(t.surface)
                    .clickable(enabled = enabled, onClickLabel = tr("Pin"), onClick = { pick(id) })
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "+ $prefix${pinLabel(id)}",
                    color = if (enabled) t.text else t.muted,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

/** "Trending" hashtags. Tapping a row opens the tag screen. */
@Composable
fun TrendingSection(model: SocialViewModel, openTag: (String) -> Unit) {
    val t = Momentum.tokens
    // With no trending tags, nothing is drawn, including the heading.
    val trending = model.trending.orEmpty()
    if (trending.isEmpty()) return
    // Five rows, then a text "Show more" that expands the list inline.
    var showAll by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Geometry.gutter - 4.dp, vertical = 4.dp),
    ) {
        Text(
            tr("Trending"),
            style = MaterialTheme.typography.titleMedium,
            color = t.text,
            modifier = Modifier
                .padding(start = 4.dp, bottom = 4.dp)
                .semantics { heading() },
        )
        // Shows the first five unless expanded. Once expanded there is no collapse, because the
        // button below is then hidden.
        val visible = if (showAll) trending else trending.take(5)
        // The kind hint is the tag's first kind only when "pulse" is absent and the list is not
        // empty. Example: ["feed","pulse"] gives pulse, ["feed"] gives feed, [] gives pulse.
        visible.forEach { tag ->
            TrendingRow(tag) {
                // Hint the tag screen which kind to search: "pulse" unless the
                // tag only comes from other kinds.
                TagKindHint.set(tag.bare,
                    if (!tag.kinds.contains("pulse") && tag.kinds.isNotEmpty()) tag.kinds.first()
                    else "pulse")
                // The hint is stored before navigation, so the tag screen can read it when it
                // opens.
                openTag(tag.bare)
            }
        }
        if (trending.size > 5 && !showAll) {
            TextButton(
                onClick = { showAll = true },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(tr("Show more"), color = t.selected) }
        }
    }
}

/** One trending row: the hashtag, then one context line (post count ·
 *  "In <group>" · "This week"). */
@Composable
private fun TrendingRow(tag: TrendingTag, open: () -> Unit) {
    val t = Momentum.tokens
    // Exactly 1 uses the singular string; every other count, including 0, uses "{0} posts".
    val posts = if (tag.posts == 1) tr("1 post") else tr("{0} posts", tag.posts)
    // A context starting with "In " is retranslated with the remainder as its argument, such as
    // "In Runners". Any other context is shown untranslated.
    val meta = tag.context?.let { if (it.startsWith("In ")) tr("In {0}", it.removePrefix("In ")) else it }
    // Joins the non-null parts with " · ". "This week" is added only when tag.recent is false.
    // Example: 3 posts, "In Runners", not recent gives "3 posts · In Runners · This week".
    val right = listOfNotNull(posts, meta, if (!tag.recent) tr("This week") else null).joinToString(" · ")
    // Clipped before clickable so the ripple follows the 12dp corners. Height is at least 56dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClickLabel = tr("Open hashtag"), onClick = open)
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The tag and its context line each stay on one line, ending in an ellipsis when too
            // long.
            Text(
                tag.tag,
                style = MaterialTheme.typography.titleMedium,
                color = t.text,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                right,
                style = MaterialTheme.typography.bodySmall,
                color = t.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Pins or unpins a hashtag as a Feed/Pulse tab, confirming through the VM
 *  notice. */
@Composable
fun PinTagButton(tag: String, kind: String, model: SocialViewModel) {
    // Only Feed and Pulse have pinned tabs.
    if (kind != "feed" && kind != "pulse") return
    val t = Momentum.tokens
    // The tag is lowercased and prefixed with "#", so "SuperBowl" becomes the id "#superbowl" for
    // both the pin check and pin calls.
    val bare = tag.lowercase()
    val id = "#$bare"
    // Read during composition. The label and the click branch both follow this snapshot.
    val pinned = FeedPins.isPinned(kind, id)
    val space = app.momentum.design.tr(if (kind == "feed") "Feed" else "Pulse")
    TextButton(
        onClick = {
            if (pinned) {
                // Unpinning always reports success. Pinning reports the limit message whenever
                // pinTopic returns false.
                model.unpinTopic(kind, id)
                model.notice = app.momentum.design.tr("{0} is no longer a tab in {1}.", id, space)
            } else if (model.pinTopic(kind, id)) {
                model.notice = app.momentum.design.tr("{0} is pinned as a tab in {1}.", id, space)
            } else {
                model.notice =
                    app.momentum.design.tr(
                        "You can pin up to 8 topics. Long-press a tab to remove one.")
            }
        },
        modifier = Modifier.heightIn(min = 48.dp).semantics {
            // The spoken description names the action the tap will take, together with the tag and
            // the space.
            contentDescription = if (pinned)
                app.momentum.design.tr("Unpin {0} from {1}", id, space)
            else
                app.momentum.design.tr("Pin {0} to {1}", id, space)
        },
    ) {
        Text(
            app.momentum.design.tr(if (pinned) "Pinned" else "Pin"),
            color = t.selected,
            fontWeight = if (pinned) FontWeight.SemiBold
                         else FontWeight.Normal,
        )
    }
}
