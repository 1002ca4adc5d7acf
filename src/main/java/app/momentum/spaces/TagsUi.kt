/*
 * Renders and edits the social tagging surfaces in Compose: body text with tappable mentions,
 * hashtags and web links, captions folded behind a "more" link, the per-tag screen, the tag review
 * sheet with its settings section, and the pickers for mentioning and tagging people. RichText is
 * the shared building block. It finds link, mention and hashtag spans in the text and, on a tap,
 * calls the callbacks that the composition locals at the top supply. The screens read their data
 * from ProfileViewModel and SocialViewModel and send user actions back to them, such as loading a
 * tag timeline, approving or removing a tag, or changing tag rules. Small internal helpers hold
 * single MutableState values for the hashtag plane, the tag query and the folded and expanded
 * flags, so the composables only read and write those states.
 */
package app.momentum.spaces

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import app.momentum.account.Mentions
import app.momentum.account.ShareLink
import app.momentum.design.Momentum
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.momentum.design.tr
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import app.momentum.design.Geometry
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.stateDescription
import app.momentum.design.RoleIcon
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import app.momentum.design.MomentumTokens
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.foundation.lazy.LazyRow
import app.momentum.account.Person
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.semantics.contentDescription
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.foundation.lazy.grid.LazyGridScope

/**
 * Called with the mention's value when one is tapped in RichText. The default does nothing, so
 * links outside a provider render but a tap has no effect.
 */
val LocalOpenMention: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }
/**
 * Called with the hashtag's text without the leading '#' when one is tapped in RichText. The
 * default does nothing.
 */
val LocalOpenHashtag: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }

/** Opens a person's (or an organization's) profile by id; MainActivity provides it. */
val LocalOpenProfile: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }

/** The photo path already known for a profile id, or null; MainActivity provides it. */
val LocalKnownPhoto: ProvidableCompositionLocal<(String) -> String?> = staticCompositionLocalOf { { null } }

/** The social view model for the settings screens (the tag rules open the tags sheet with it). */
val LocalSocialForSettings: ProvidableCompositionLocal<SocialViewModel?> = staticCompositionLocalOf { null }

/** Renders body text with @mentions, #hashtags and web links as clickable accent links. */
@Composable
fun RichText(
  raw: String,
  style: TextStyle,
  color: Color,
  modifier: Modifier = Modifier,
  maxLines: Int = Int.MAX_VALUE,
  // Reports whether the laid-out text overflows the line limit (is truncated).
  onOverflow: (Boolean) -> Unit = {},
) {
  // The locals are read here during composition because the click lambdas below run later, outside
  // composition, where .current can't be read.
  val tokens = Momentum.tokens
  val onMention = LocalOpenMention.current
  val onHashtag = LocalOpenHashtag.current
  val uriHandler = LocalUriHandler.current
  // Strip share links and collapse runs of blank lines.
  val cleaned = remember(raw) {
    // Example: "a\n\n\n\nb" becomes "a\n\nb". Two newlines in a row stay as they are, and trim
    // drops leading and trailing whitespace.
    Regex("\n{3,}").replace(ShareLink.strip(raw), "\n\n").trim()
  }
  // Span detection reruns only when the cleaned text changes, not on every recomposition.
  val spans = remember(cleaned) {
    // Links win overlap, so a mention inside a URL isn't linked separately.
    val links = WEB_LINK.findAll(cleaned).map { m ->
      val url = trimLinkEnd(m.value)
      // The span covers only as many characters as the trimmed URL has, counted from the match
      // start, so any trailing characters that trimLinkEnd drops stay plain text. The NUL prefix
      // in value is what later tells a link apart from a mention.
      Mentions.Span(m.range.first, m.range.first + url.length, hashtag = false, value = "\u0000" + url)
    }.toList()
    // A mention is dropped when its range intersects any link's range. Example: mention [10,15)
    // and link [5,30) give 10 < 30 and 5 < 15, so the mention is dropped. Sorting by start lets
    // the builder below walk the text once, left to right.
    val mentions = Mentions.spans(cleaned).filter { s -> links.none { s.start < it.end && it.start < s.end } }
    (mentions + links).sortedBy { it.start }
  }
  // With nothing to link, a plain Text is shown and the annotated string is never built. Overflow
  // is still reported.
  if (spans.isEmpty()) {
    Text(
      cleaned,
      style = style,
      color = color,
      maxLines = maxLines,
      overflow = TextOverflow.Ellipsis,
      modifier = modifier,
      onTextLayout = { onOverflow(it.hasVisualOverflow) },
    )
    // The early return means everything below runs only when at least one span exists.
    return
  }
  // Links use the selected accent tint, bold.
  val linkStyles = TextLinkStyles(style = SpanStyle(color = tokens.selected, fontWeight = FontWeight.SemiBold))
  // Memoize on the cleaned text + the accent so the annotated string isn't rebuilt on unrelated recompositions.
  val annotated = remember(cleaned, tokens.selected) {
    // The walk keeps a cursor at the end of the last text appended. Each span adds the plain text
    // before it, then its own characters inside a link annotation.
    buildAnnotatedString {
      // The cursor starts at 0, so text before the first span is appended as plain text.
      var cursor = 0
      spans.forEach { span ->
        if (span.start < cursor) return@forEach
        append(cleaned.substring(cursor, span.start))
        // For mentions and hashtags, the value is what the callbacks receive. For links, it is the
        // NUL-prefixed URL.
        val target = span.value
        // A NUL-prefixed value marks a web link; mentions and hashtags open in-app.
        val isLink = target.startsWith("\u0000")
        // This label is only the annotation's tag. The visible characters always come from the
        // cleaned text itself.
        val display = when {
          isLink -> target.drop(1)
          span.hashtag -> "#$target"
          else -> "@$target"
        }
        // pushLink returns an index that pop needs to close this annotation, so only the span's
        // own characters are clickable.
        val idx = pushLink(LinkAnnotation.Clickable(display, linkStyles) {
          when {
            isLink -> {
              // drop(1) removes the NUL marker and leaves the URL.
              val href = target.drop(1)
              // Only https links are opened.
              if (href.startsWith("https://")) runCatching { uriHandler.openUri(href) }
            }
            // Hashtags pass their value without the '#'; the '#' only appears in the display
            // label.
            span.hashtag -> onHashtag(target)
            else -> onMention(target)
          }
        })
        // finally pops the annotation even if substring throws, so the builder's annotation stack
        // stays balanced.
        try { append(cleaned.substring(span.start, span.end)) } finally { pop(idx) }
        // Moving the cursor past the span is what makes later overlapping spans skip.
        cursor = span.end
      }
      // This adds the text after the last span. When the last span ends at the end of the text,
      // the substring is empty.
      append(cleaned.substring(cursor))
    }
  }
  // maxLines and onOverflow work the same as in the plain-text branch, so callers such as
  // FoldedCaption see overflow either way.
  Text(
    annotated,
    style = style,
    color = color,
    maxLines = maxLines,
    overflow = TextOverflow.Ellipsis,
    modifier = modifier,
    onTextLayout = { onOverflow(it.hasVisualOverflow) },
  )
}

// Rich text caption folded to a line limit, with a "more" link that expands it
// when the text overflows.
@Composable
fun FoldedCaption(
    raw: String, style: TextStyle, color: Color, modifier: Modifier = Modifier,
    lines: Int = 3, moreColor: Color = Momentum.tokens.muted, inlineMore: Boolean = false,
) {
    // The expanded flag survives configuration changes and resets to collapsed when the caption
    // text changes, because raw is the key.
    var expanded by rememberSaveable(raw) { mutableStateOf(false) }
    // The overflow flag is not saved. It is refilled from the next text layout, and it resets when
    // raw changes.
    var overflows by remember(raw) { mutableStateOf(false) }
    // Once expanded, the inline layout is left for the Column branch, which shows the full text
    // with no "more".
    if (inlineMore && !expanded) {
        // Collapsed: text + "more" on one line.
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets the text take only the width it needs, so "more" sits
            // right after a short caption but the text still yields room to it when long.
            Box(Modifier.weight(1f, fill = false)) {
                // This layout writes the overflow flag. The "more" link appears only after a
                // layout reports the text is truncated.
                RichText(raw, style, color, maxLines = lines,
                    onOverflow = { overflows = it })
            }
            // The link appears only after the first layout reports truncation, so it shows one
            // frame after the text.
            if (overflows) {
                Text(
                    tr("more"), color = moreColor,
                    style = style.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable(onClickLabel = "Show the whole caption") { expanded = true }
                        .padding(start = 6.dp, top = 4.dp, bottom = 4.dp)
                )
            }
        }
    } else {
        // This branch is used for the block layout, and for the inline layout once it is expanded.
        Column(modifier) {
            // While collapsed, the text is clipped to lines. After a tap it has no line limit.
            RichText(
                raw, style, color,
                maxLines = if (expanded) Int.MAX_VALUE else lines,
                onOverflow = { if (!expanded) overflows = it },
            )
            // Both conditions are needed: overflows keeps its last collapsed value after
            // expanding.
            if (overflows && !expanded) {
                // A tap sets expanded, which lifts the line limit above and hides this link.
                Text(
                    tr("more"), color = moreColor,
                    style = style.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable(onClickLabel = "Show the whole caption") { expanded = true }
                        .padding(vertical = 4.dp),
                )
            }
        }
    }
}

// Initial value for the folded caption's remembered flags.
internal fun foldedCaptionState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Reads the folded flag kept in a single Boolean state.
 */
internal fun isFolded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the folded flag. The helpers below that fold use this setter.
 */
internal fun setFolded(state: MutableState<Boolean>, folded: Boolean) {
    state.value = folded
}

/**
 * Reads the expanded flag. It is a separate state from the folded one, though both are
 * MutableState<Boolean>.
 */
internal fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the expanded flag.
 */
internal fun setExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

/**
 * Delegates to setExpanded with the new value.
 */
internal fun expandedChanged(state: MutableState<Boolean>, expanded: Boolean) {
    setExpanded(state, expanded)
}

/**
 * A dismiss always folds, whatever the current value.
 */
internal fun foldOnDismiss(state: MutableState<Boolean>) {
    setFolded(state, true)
}

/** Follows `canExpand` only while the caption is not folded. */
internal fun foldedChanged(
    state: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    canExpand: Boolean,
) {
    // Example: not folded and canExpand true sets expanded to true. Once folded, later calls leave
    // expanded unchanged.
    if (!isFolded(state)) setExpanded(expanded, canExpand)
}

/**
 * Like foldOnDismiss, this sets the folded flag to true.
 */
internal fun foldOnCollapse(state: MutableState<Boolean>) {
    setFolded(state, true)
}

/** The `#tag` screen: header, Pulse/Feed/Flow tabs, and the tag's posts. */
@Composable
fun HashtagScreen(
    tag: String,
    profiles: ProfileViewModel,
    social: SocialViewModel,
) {
    // Tokens are read once and passed down to the helpers that take them.
    val tokens = Momentum.tokens
    // The selected plane is saved per tag.
    val kindState = rememberSaveable(tag) { kindState(tag) }
    // System back pops the profile stack, the same as the toolbar arrow.
    BackHandler { leaveHashtag(profiles) }

    // Reading the state here makes the screen recompose and restart the effect below when a tab is
    // picked.
    val kind = selectedKind(kindState)
    // Pull the plane on entry, on tag change, and whenever the plane switches.
    LaunchedEffect(tag, kind) {
        // The effect restarts on each tag or plane change. Without force, loadHashtag gets no
        // explicit request to reload, unlike retryHashtag.
        social.loadHashtag(tag, selectedKind(kindState))
    }

    // The timeline is looked up by this key, so each tag and plane pair has its own entry. The
    // same key is passed to the grid so taps open the right timeline.
    val hashtagKey = social.hashtagKey(tag, kind)
    // A fresh Timeline stands in until the view model holds an entry for the key.
    val timeline = social.timelines[hashtagKey] ?: Timeline()

    // Status bar insets pad the whole column, so the header starts below the system bar.
    Column(modifier = Modifier.fillMaxSize().background(tokens.bg).windowInsetsPadding(WindowInsets.statusBars)) {
        Row(
            // The header grows with the title, with a finger-wide back target.
            modifier = Modifier.fillMaxWidth().heightIn(min = Geometry.headerMin).padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back target is a full touch-size button, even though the icon is smaller.
            IconButton(onClick = { goBack(profiles) }, modifier = Modifier.size(Geometry.touch)) { backIcon(tokens) }
            // A long tag ends in an ellipsis on one line, and weight pushes the pin button to the
            // row's end.
            Text(
                "#${tag}",
                modifier =
                    Modifier
                        .weight(1f)
                        .semantics { titleSemantics(this) },
                color = tokens.text,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge,
            )
            // The pin button gets the current plane, so it acts on this tag and plane pair.
            PinTagButton(tag, kind, social)
        }

        // Pulse/Feed/Flow plane tabs.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Geometry.gutter, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first item of each pair is the plane value that is compared with kind and sent
            // to loadHashtag. The second is the label shown.
            listOf("pulse" to "Pulse", "feed" to "Feed", "flow" to "Flow").forEach { (value, label) ->
                val selected = kind == value
                // Tapping a tab only writes the state. Loading follows from the effect above.
                Text(
                    label,
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) tokens.selected else tokens.raised)
                            .clickable(role = Role.Tab) { selectKind(value, kindState) }
                            // A tab is a mode toggle, so it reads selected.
                            .semantics { tabSemantics(selected, this) }
                            // Height may not fall below a finger even when the label is short.
                            .heightIn(min = 40.dp)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    // onAction rides the selected fill.
                    color = if (selected) tokens.onAction else tokens.text,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // The checks run in order and look at loading and error only while there are no posts. A
        // timeline that already has posts keeps showing them during a reload or after a failed
        // one.
        if (timeline.loading && timeline.posts.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = tokens.selected)
            }
        } else if (timeline.error != null && timeline.posts.isEmpty()) {
            // The error text comes straight from the timeline.
            Column(Modifier.padding(Geometry.gutter)) {
                Text(timeline.error, color = tokens.muted)
                // The retry passes force, so the same plane reloads even after a failed attempt.
                TextButton(onClick = { retryHashtag(social, tag, kindState) }) {
                    retryLabel(tokens)
                }
            }
        } else if (timeline.posts.isEmpty()) {
            // Example: "feed" becomes "Feed", so the message reads "No Feed posts with #tag yet".
            val kindLabel = kind.replaceFirstChar { it.uppercase() }
            Text(
                "No $kindLabel posts with #$tag yet. Use it in a post to start it.",
                Modifier.padding(Geometry.gutter),
                color = tokens.muted,
            )
        } else if (kind == "pulse") {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(top = 8.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The list scope is passed as a plain argument, so pulseItems can add items
                // outside a lambda with a receiver.
                pulseItems(timeline, social, this)
            }
        } else {
            // Feed and Flow share a fixed three-column grid of tiles.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(Geometry.gutter),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // hashtagKey lets a tapped tile open within this tag's own timeline.
                gridItems(timeline, social, profiles, hashtagKey, this)
            }
        }
    }
}

// Card with the number of pending tag requests; hidden when there are none,
// tapping opens the tags sheet.
@Composable fun TagRequestsCard(profiles: ProfileViewModel, social: SocialViewModel) {
    val tokens = Momentum.tokens
    // The sheet flag is not saved, so the sheet closes after a configuration change.
    var showSheet by remember { mutableStateOf(false) }
    // The sheet is composed before the zero check. It stays open after the last pending tag is
    // approved, even though the card itself disappears.
    if (showSheet) TagsSheet(profiles, social) { showSheet = false }
    val pendingTags = profiles.pendingTags
    // With nothing pending, the card takes no space at all.
    if (pendingTags == 0) return
    val shape = MaterialTheme.shapes.medium
    // The fill is the accent colour at 12% alpha.
    val lake = tokens.selected.copy(alpha = 0.12f)
    Surface(
        onClick = { showSheet = true },
        shape = shape,
        color = lake,
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp),
    ) {
        Row(
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("Tag requests"), Modifier.weight(1f), color = tokens.text)
            // The count is shown as a bare number in the accent colour.
            Text(pendingTags.toString(), color = tokens.selected)
        }
    }
}

/**
 * A stateless layout for a tag requests row. It takes only the tokens and a count, and has no
 * click handling of its own.
 */
@Composable
fun TagRequestsCard(tokens: MomentumTokens, count: Int) {
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("@", color = tokens.selected, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Column(Modifier.weight(1f)) {
            Text(tr("Tags and mentions"), color = tokens.text, style = MaterialTheme.typography.titleMedium)
            // Example: count 1 reads "1 post is waiting…", and count 3 reads "3 posts are
            // waiting…". Zero uses the plural form.
            Text(
                if (count == 1) "1 post is waiting for you to approve" else "$count posts are waiting for you to approve",
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        RoleIcon("chevron-right", null, tint = tokens.muted, size = 20.dp)
    }
}

/** Modal bottom sheet with the tags list; the tags are loaded when the sheet opens. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagsSheet(profiles: ProfileViewModel, social: SocialViewModel, dismiss: () -> Unit) {
    val tokens = Momentum.tokens
    val openProfile = LocalOpenProfile.current
    // The Unit key loads the tags once each time the sheet enters composition, so reopening it
    // loads them again.
    LaunchedEffect(Unit) { profiles.loadTags() }
    // skipPartiallyExpanded opens the sheet at full height. Dismissing it only calls the caller's
    // callback, which removes the sheet.
    ModalBottomSheet(onDismissRequest = dismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = tokens.bg) {
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(min = 320.dp),
            contentPadding = PaddingValues(start = Geometry.gutter, end = Geometry.gutter, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) { tagsSheetItems(profiles, tokens, social) { openProfile(it.tag.byId) } }
    }
}

// Lazy list sections of the tags sheet: the heading and explanation,
// the loading and empty states, and the pending and approved tag rows.
fun LazyListScope.tagsSheetItems(
    mine: ProfileViewModel,
    t: MomentumTokens,
    vm: SocialViewModel, onOpen: (ProfileViewModel.TagItem) -> Unit,
) {
    // The heading and the explanation are always the first item, even while loading or empty.
    item {
        Text(
            tr("Tags and mentions"),
            color = t.text, style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.semantics { heading() },
        )
        Text(
            tr("A post shows on your profile's Tagged tab only after you approve it. Change who can tag you in Settings \u203a Privacy."),
            color = t.muted, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
    // A null list means the tags haven't loaded, while an empty list means none exist. Each case
    // ends the list after its one item.
    val tags = mine.tags
    if (tags == null) {
        item {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = t.selected)
            }
        }
        return
    }
    if (tags.isEmpty()) {
        item { Text(tr("No tags yet."), color = t.muted, modifier = Modifier.padding(vertical = 24.dp)) }
        return
    }
    // partition keeps the order within each group. Unapproved tags go first into the "waiting"
    // group, and approved ones go into the "on your profile" group.
    val (pending, live) = tags.partition { !it.tag.approved }
    if (pending.isNotEmpty()) {
        item {
            Text(
                tr("Waiting for you"), color = t.cyan, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 8.dp).semantics { heading() },
            )
        }
        // The "w:" and "a:" prefixes keep the two sections' keys apart. A tag that moves from
        // waiting to approved becomes a new item instead of reusing its old slot.
        items(pending, key = { "w:${it.tag.id}" }) { item ->
            TagRow(item, mine, vm) { onOpen(item) }
        }
    }
    if (live.isNotEmpty()) {
        item {
            Text(
                tr("On your profile"), color = t.cyan, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 8.dp).semantics { heading() },
            )
        }
        // Approved rows use the same TagRow, which shows "Request removal" in place of Approve and
        // Remove.
        items(live, key = { "a:${it.tag.id}" }) { item ->
            TagRow(item, mine, vm) { onOpen(item) }
        }
    }
}

// One tag: who tagged you, a preview of the tagged post and the approve or removal buttons.
@Composable
internal fun TagRow(
    item: ProfileViewModel.TagItem,
    profiles: ProfileViewModel,
    social: SocialViewModel,
    open: (String) -> Unit,
) {
    val tokens = Momentum.tokens
    // post is null when the tagged post can't be shown. That hides the kind label and the preview,
    // and disables Approve.
    val post = item.post
    Column(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(tokens.surface)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The photo comes from LocalKnownPhoto and is null when none is known. Tapping the
            // avatar opens the tagger by id.
            ProfileAvatar(
                item.by,
                LocalKnownPhoto.current(item.tag.byId),
                social,
                36.dp,
                modifier = Modifier.clickable(
                    onClickLabel = "Open ${item.by}'s profile",
                    onClick = { open(item.tag.byId) },
                ),
            )
            Text(
                "${item.by} tagged you",
                style = MaterialTheme.typography.titleSmall,
                color = tokens.text,
                modifier = Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The kind is capitalised for display, so "flow" becomes "Flow".
            post?.let {
                Text(
                    it.kind.replaceFirstChar { ch -> ch.uppercase() },
                    style = MaterialTheme.typography.labelMedium,
                    color = tokens.muted,
                )
            }
        }
        if (post == null) {
            Text(
                tr("This post isn't available any more."),
                style = MaterialTheme.typography.bodyMedium,
                color = tokens.muted,
                modifier = Modifier.padding(top = 8.dp),
            )
        } else {
            Row(
                Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClickLabel = "Open the post") {
                        // The callback receives a value k and sets profiles.viewing to the pair
                        // (k, 0).
                        social.openActivityPost(post, false) { k -> profiles.viewing = k to 0 }
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A thumbnail is only drawn when the post has media, and the caption's start
                // padding below depends on the same check.
                if (post.media.isNotEmpty()) {
                    Box(Modifier.size(56.dp), contentAlignment = Alignment.TopStart) {
                        // Tapping the tile takes the same action as tapping the row around it.
                        PostTile(post, social) { social.openActivityPost(post, false) { k -> profiles.viewing = k to 0 } }
                    }
                }
                // A blank caption is replaced by "A <kind> post" so the preview is never empty.
                // The caption is limited to three lines.
                RichText(
                    post.caption.ifBlank { "A ${post.kind} post" },
                    MaterialTheme.typography.bodyMedium,
                    tokens.text,
                    Modifier
                        .padding(start = if (post.media.isNotEmpty()) 10.dp else 0.dp)
                        .weight(1f),
                    3,
                )
            }
        }
        Row(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Pending tags offer Approve and Remove. Approved tags offer only "Request removal",
            // which calls requestTag.
            if (!item.tag.approved) {
                // A tag on a post that is gone can't be approved.
                Button(
                    onClick = { profiles.approveTag(item) },
                    modifier = Modifier.heightIn(min = 44.dp),
                    enabled = post != null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = tokens.action,
                        contentColor = tokens.onAction,
                    ),
                ) { Text(tr("Approve")) }
                // Remove stays enabled even when the post is gone.
                OutlinedButton(
                    onClick = { profiles.removeTag(item) },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) {
                    Text(tr("Remove"), style = MaterialTheme.typography.labelLarge, color = tokens.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            } else {
                OutlinedButton(
                    onClick = { profiles.requestTag(item) },
                    modifier = Modifier.heightIn(min = 44.dp),
                ) {
                    Text(tr("Request removal"), style = MaterialTheme.typography.labelLarge, color = tokens.action, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** Settings section for tags and mentions: the tag rules, and the tags sheet on demand. */
@Composable
fun TagRulesSettings(profiles: ProfileViewModel) {
    val tokens = Momentum.tokens
    // The flag is not saved, so the sheet closes after a configuration change.
    val showTags = remember { mutableStateOf(false) }
    if (showTags.value) {
        // The sheet shows only when a SocialViewModel is provided. Without one, the flag can be
        // true while nothing appears.
        LocalSocialForSettings.current?.let { TagsSheet(profiles, it, { showTags.value = false }) }
    }
    Text(
        tr("Tags and mentions"),
        modifier = Modifier.semantics { heading() },
        color = tokens.cyan,
        style = MaterialTheme.typography.labelMedium,
    )
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = tokens.surface,
    ) {
        // The shown-sheet flag is passed down, so the review button inside can open the sheet
        // owned here.
        TagRulesSettingsContent(tokens, profiles, showTags)
    }
}

/** Tag rules body: who may tag you, manual approval toggle, and the review button. */
@Composable
fun TagRulesSettingsContent(tokens: MomentumTokens, model: ProfileViewModel, state: MutableState<Boolean>) {
    Column(Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Text(tr("Who can tag or mention you"),
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp),
            color = tokens.text, style = MaterialTheme.typography.titleSmall)
        Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // The first item of each pair is the value stored in tagsFrom and sent to setTagRules.
            // The second is the translated label.
            listOf("everyone" to "Everyone",
                "following" to "People you follow",
                "none" to "No one").forEach { (v, label) ->
                val on = model.tagsFrom == v
                // These chips behave as radio buttons: the one whose value equals tagsFrom is
                // filled and reads "Selected".
                Text(tr(label),
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(if (on) tokens.selected else tokens.raised)
                        .clickable(role = androidx.compose.ui.semantics.Role.RadioButton,
                            onClick = remember(model, v) { { model.setTagRules(tagsFrom = v) } })
                        .semantics {
                            stateDescription = if (on) "Selected" else "Not selected"
                        }
                        .heightIn(min = 40.dp)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = if (on) tokens.onAction else tokens.text,
                    style = MaterialTheme.typography.labelLarge)
            }
        }
        // Only tagsManual is passed to setTagRules here, just as the chips pass only tagsFrom.
        ToggleRow("Approve tags by hand",
            "Posts you're tagged or mentioned in wait for you before they show on your profile.",
            model.tagsManual,
            remember(model) { { v: Boolean -> model.setTagRules(tagsManual = v) } })
        Text(tr("Spaces applies these when it checks your tags. Tags from people you haven't allowed are removed."),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        // The button only raises the flag. TagRulesSettings is what shows the sheet.
        TextButton(onClick = remember { { state.value = true } },
            modifier = Modifier.padding(horizontal = 6.dp)
                .heightIn(min = 48.dp)) {
            // Example: with 3 pending, the label reads "Review tags · 3 waiting". With none, it is
            // just "Review tags".
            Text(tr("Review tags") +
                    if (model.pendingTags > 0) " · ${model.pendingTags} waiting" else "",
                color = tokens.selected)
        }
    }
}

// Row of mention suggestions: a horizontally scrolling list of people that can be
// picked, built from the people, the social view model and the pick callback.
@Composable
fun MentionSuggestions(
    people: List<Person>,
    social: SocialViewModel,
    pick: (Person) -> Unit,
) {
    val tokens = Momentum.tokens
    // An empty list draws nothing at all, not even an empty row.
    if (people.isEmpty()) return
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Person ids serve as LazyRow keys, so they must be unique within the list.
        items(people, key = { it.id }) { person ->
            MentionSuggestionItem(person, tokens, pick, social)
        }
    }
}

@Composable
internal fun TagPeopleRow(
    tags: List<Person>,
    social: SocialViewModel,
    enabled: Boolean,
    change: (List<Person>) -> Unit,
) {
    val tokens = Momentum.tokens
    // These states aren't saved, so the search closes and clears after a configuration change.
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<Person>>(emptyList()) }
    // Debounced search: keystrokes wait 250 ms, and only the latest query reaches the
    // search callback, so typing a name doesn't fire one lookup per character.
    LaunchedEffect(query, searching) {
        // Closing the search or blanking the query clears the results at once, with no delay.
        if (!searching || query.isBlank()) {
            found = emptyList()
            return@LaunchedEffect
        }
        // A new query restarts the effect, which cancels this delay. Only a query that stays
        // unchanged for 250 ms is searched.
        delay(250)
        found = social.findToTag(query)
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Example: three tagged people read "Tagged: 3".
            Text(
                if (tags.isEmpty()) tr("Tag people") else tr("Tagged: {0}", tags.size),
                color = tokens.muted,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.weight(1f),
            )
            // At 20 tagged people, the Add button is hidden and, by the same check below, so is
            // the search field.
            if (tags.size < 20) {
                TextButton(
                    onClick = {
                        searching = !searching
                        if (!searching) query = ""
                    },
                    modifier = Modifier.heightIn(min = 44.dp),
                    enabled = enabled,
                ) {
                    Icon(if (searching) Icons.Filled.Close else Icons.Filled.PersonAdd, null, Modifier.padding(end = 6.dp).size(16.dp))
                    Text(tr(if (searching) "Cancel" else "Add"), color = tokens.text)
                }
            }
        }
        // The chip list scrolls horizontally.
        if (tags.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Tapping a chip removes that person by id and passes the shorter list to change.
                // The list itself isn't changed here.
                items(tags, key = { it.id }) { tag ->
                    FilterChip(
                        selected = true,
                        onClick = { change(tags.filter { it.id != tag.id }) },
                        enabled = enabled,
                        modifier = Modifier.semantics { contentDescription = tr("Remove {0}", tag.name) },
                        label = { Text(tag.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        trailingIcon = { Icon(Icons.Filled.Close, null, Modifier.size(14.dp)) },
                    )
                }
            }
        }
        // The search field also needs fewer than 20 tags, so reaching the limit hides an open
        // search.
        if (searching && tags.size < 20) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                enabled = enabled,
                placeholder = { Text(tr("Find someone by name or @username")) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(Geometry.input),
            )
            // People already tagged are left out, and at most the first five matches are shown.
            found.filter { cand -> tags.none { it.id == cand.id } }.take(5).forEach { person ->
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .clickable(
                            enabled = enabled,
                            onClickLabel = "Tag " + person.name,
                        ) {
                            // Picking someone clears the query but leaves the search open for the
                            // next name.
                            change(tags + person)
                            query = ""
                        }
                        .heightIn(min = 52.dp)
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The searched person's photo.
                    ProfileAvatar(person.name, person.photoPath, social, 36.dp)
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(person.name, color = tokens.text, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
                        person.username?.let { Text("@$it", color = tokens.muted, style = MaterialTheme.typography.labelSmall) }
                    }
                }
            }
        }
        // The approval note shows only once at least one person is tagged.
        if (tags.isNotEmpty()) {
            Text(
                tr("Each person approves the tag before the post shows on their profile."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun RowScope.TagPeopleButtonLabel(
    tokens: MomentumTokens,
    open: MutableState<Boolean>,
) {
    // The label reads "Done" while open and "+ Tag someone" otherwise. It uses the RowScope only
    // as a receiver.
    Text(
        tr(if (open.value) "Done" else "+ Tag someone"),
        color = tokens.selected,
    )
}

internal fun LazyListScope.tagPeopleItems(
    people: List<Person>,
    onSelect: (Person) -> Unit,
    bright: Boolean,
) {
    // Items are keyed by person id, so ids must be unique in people.
    items(people.size, key = { people[it].id }) { index ->
        val p = people[index]
        TagPeopleItem(p, onSelect, bright)
    }
}

/**
 * Flipping open also clears the query, so each open or close starts with an empty search.
 */
internal fun toggleTagPeopleOpen(open: MutableState<Boolean>, query: MutableState<String>) {
    open.value = !open.value
    query.value = ""
}

// Queries are capped at 60 characters.
internal fun updateTagQuery(query: MutableState<String>, next: String) {
    // Example: a 75-character input is stored as its first 60 characters. Shorter input is stored
    // unchanged.
    query.value = next.take(60)
}

/**
 * The person is appended to the end of the caller's list. The query then clears, so the next
 * search starts empty.
 */
internal fun addTagPerson(
    onChange: (List<Person>) -> Unit,
    selected: List<Person>,
    person: Person,
    query: MutableState<String>,
) {
    onChange(selected + person)
    query.value = ""
}

// The parts HashtagScreen is built from.

/** The plane shown for [tag], starting from the one last used for it, else Pulse. */
internal fun kindState(tag: String): MutableState<String> = mutableStateOf(TagKindHint.get(tag) ?: "pulse")

/**
 * Reads the current plane value. HashtagScreen compares it with "pulse", "feed" and "flow".
 */
internal fun selectedKind(state: MutableState<String>): String = state.value

/**
 * Writes the plane. HashtagScreen's effect then loads the new one.
 */
internal fun selectKind(kind: String, state: MutableState<String>) {
    state.value = kind
}

/** System back on the hashtag screen pops it off the profile stack. */
internal fun leaveHashtag(profiles: ProfileViewModel) {
    // The same pop as goBack, kept apart for the system back path.
    profiles.back()
}

/** The toolbar arrow: the same pop as system back. */
internal fun goBack(profiles: ProfileViewModel) {
    profiles.back()
}

/**
 * The icon's label is the translated "Back", so it reads as Back to screen readers.
 */
@Composable
internal fun backIcon(tokens: MomentumTokens) {
    RoleIcon("back", tr("Back"), tint = tokens.text)
}

/**
 * Sets the selected semantics, so the chosen tab is announced as selected.
 */
internal fun tabSemantics(selected: Boolean, semantics: SemanticsPropertyReceiver) {
    semantics.selected = selected
}

/** Loads the shown plane of [tag] again, even though it has loaded (with an error) before. */
internal fun retryHashtag(social: SocialViewModel, tag: String, kindState: MutableState<String>) {
    // force is what sets a retry apart from the plain load in HashtagScreen's effect.
    social.loadHashtag(tag, selectedKind(kindState), force = true)
}

@Composable
internal fun retryLabel(tokens: MomentumTokens) {
    // The label uses the accent colour, like the other text buttons here.
    Text(tr("Try again"), color = tokens.selected)
}

/** The tag's Pulse posts, one card a row. */
internal fun pulseItems(timeline: Timeline, social: SocialViewModel, scope: LazyListScope) {
    // The item content is built once for this post list. Each item is keyed by post id, so rows
    // keep their state when posts shift.
    val posts = timeline.posts
    val content = HashtagItemContent(posts, social)
    // Each item calls content with its item scope and index.
    scope.items(posts.size, key = { posts[it].id }) { i -> content(this, i) }
}

/** The tag's Feed or Flow posts as tiles; a tap opens the tile at its place in timeline [key]. */
internal fun gridItems(timeline: Timeline, social: SocialViewModel, profiles: ProfileViewModel, key: String, scope: LazyGridScope) {
    // Like pulseItems, but for the grid, and with the profile model and timeline key passed on to
    // the tile content.
    val posts = timeline.posts
    val content = HashtagGridItemContent(posts, social, profiles, key)
    scope.items(posts.size, key = { posts[it].id }) { i -> content(this, i) }
}

/** One person in the mention suggestions: photo and @username; a tap picks them. */
@Composable
internal fun MentionSuggestionItem(person: Person, tokens: MomentumTokens, pick: (Person) -> Unit, social: SocialViewModel) {
    // The chip shows the username, falling back to the name when there is none. The click label
    // always uses the name.
    Row(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(tokens.raised)
            .clickable(onClickLabel = "Mention ${person.name}", onClick = MentionPickAction(pick, person))
            .heightIn(min = 44.dp)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileAvatar(person.name, person.photoPath, social, 28.dp)
        Text(
            "@" + (person.username ?: person.name),
            Modifier.padding(start = 6.dp),
            color = tokens.text,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/** One person offered for tagging; a tap hands them to [onSelect]. [bright] draws the name in full text colour, else muted. */
@Composable
internal fun TagPeopleItem(person: Person, onSelect: (Person) -> Unit, bright: Boolean) {
    // Unlike the search results in TagPeopleRow, these rows show no photo, only the name and the
    // username.
    val tokens = Momentum.tokens
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClickLabel = "Tag " + person.name) { onSelect(person) }
            .heightIn(min = 48.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(person.name, color = if (bright) tokens.text else tokens.muted, style = MaterialTheme.typography.bodyLarge, maxLines = 1)
            person.username?.let { Text("@$it", color = tokens.muted, style = MaterialTheme.typography.labelSmall) }
        }
    }
}
