/*
 * Lays out the tablet shell: a collapsible side dock beside a content pane, a glass tab strip, and
 * a two-column social home. TabletFrame reads the saved fold flag, decides whether the dock is
 * collapsed, and passes the pane's measured width to content through LocalPaneWidth. The dock
 * islands and the tab strip use the same scheme. Each entry writes its placed offset and extent
 * into a SnapshotStateMap keyed by id, and SlidingPill reads the selected key's pair to snap or
 * glide a pill behind it. Taps are handed on to TabletNav, an onSelect callback or the social
 * model rather than handled here.
 */
package app.momentum.spaces

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.momentum.design.GlassPreferences
import app.momentum.design.GlassSurface
import app.momentum.design.IslandItem
import app.momentum.design.IslandPill
import app.momentum.design.LocalMotionAllowed
import app.momentum.design.Momentum
import app.momentum.design.MomentumTokens
import app.momentum.design.MotionSpecs
import app.momentum.design.OpenMomentumMark
import app.momentum.design.RoleIcon
import app.momentum.design.confirmedPop
import app.momentum.design.tr
import kotlin.Pair
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Name of the private SharedPreferences file; its only key used here is "dock-folded", read once
 * when the frame first composes and rewritten on every fold toggle.
 */
private const val DOCK_PREFS = "momentum-tablet"

/**
 * Tracks the available width for the pane the calling space will render into.
 */
val LocalPaneWidth = compositionLocalOf { Dp.Unspecified }

/**
 * Hosts the dock and the content pane in one row. The pane takes whatever width the dock leaves,
 * so the dock's width animation resizes the pane frame by frame.
 */
@Composable
fun TabletFrame(
    nav: TabletNav,
    modes: List<SpaceMode>,
    avatar: @Composable (Size: Dp) -> Unit,
    content: @Composable () -> Unit,
) {
    val t = Momentum.tokens
    val context = LocalContext.current
    // Remembered so the preferences lookup runs once per composition of the frame, not on every
    // recomposition.
    val prefs = remember {
        context.getSharedPreferences(DOCK_PREFS, Context.MODE_PRIVATE)
    }
    // Starts from the stored flag, defaulting to unfolded. It is the user's choice only; the
    // narrow-screen override is kept apart so that choice survives a rotation or resize.
    var folded by remember { mutableStateOf(prefs.getBoolean("dock-folded", false)) }
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // Screens narrower than the width held by Adaptive.EXPANDED always get the icons-only dock,
    // whatever the stored flag says.
    val forcedFolded = screenWidth < Adaptive.EXPANDED.value
    // The dock is collapsed when the screen is too narrow or the user folded it.
    val collapsed = forcedFolded || folded
    Row(
        Modifier
            .fillMaxSize()
            .background(t.bg),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Without chrome the dock is not composed at all, and the pane gets the full row width.
        if (nav.chrome) {
            // canFold is false while the width forces folding, so the fold entry is dropped rather
            // than offered as a toggle that would change nothing on screen.
            ModeDock(
                nav,
                modes,
                collapsed,
                !forcedFolded,
                {
                    // State is flipped first so the dock responds at once; the write uses apply(),
                    // which persists asynchronously and does not block the click.
                    folded = !folded
                    prefs.edit().putBoolean("dock-folded", folded).apply()
                },
                avatar,
            )
        }
        // BoxWithConstraints measures the space left after the dock, and clipToBounds keeps
        // content sliding out of the pane from painting over the dock.
        BoxWithConstraints(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .clipToBounds(),
        ) {
            // Readers of LocalPaneWidth inside content get this pane's maxWidth; anywhere outside
            // this provider it stays Dp.Unspecified.
            CompositionLocalProvider(LocalPaneWidth provides maxWidth) {
                content()
            }
        }
    }
}

/**
 * Builds the two entry lists and the active key for each island, then stacks the brand header, the
 * top island and the bottom island in a rail whose width animates between 88dp and 220dp.
 */
@Composable
private fun ModeDock(
    nav: TabletNav,
    modes: List<SpaceMode>,
    compact: Boolean,
    canFold: Boolean,
    onFold: () -> Unit,
    avatar: @Composable (Dp) -> Unit,
) {
    val tokens = Momentum.tokens
    // The rail can collapse to icons-only.
    val width by animateDpAsState(
        targetValue = if (compact) 88.dp else 220.dp,
        animationSpec = MotionSpecs.spatial(),
        label = "dock",
    )
    // An open settings screen overrides the inbox flag, so the Inbox entry is never highlighted
    // while settings shows.
    val inInbox = nav.inInbox && !nav.settingsOpen

    // The top island holds the Inbox and mode entries.
    val modeEntries = buildList {
        // The inbox leads the top island, indented like the modes.
        add(
            DockEntry(
                key = "inbox",
                label = tr("Inbox"),
                tab = true,
                onClick = { onInboxClick(nav) },
                icon = { inboxIcon(it) },
            ),
        )
        // Titles longer than 14 characters use the short form.
        modes.forEach { mode ->
            add(
                DockEntry(
                    key = mode.id,
                    label = if (mode.title.length > 14) shortTitle(mode) else mode.title,
                    tab = true,
                    gapBefore = mode == modes.first(),
                    onClick = { onModeClick(nav, mode) },
                    icon = { tint -> modeIcon(mode, tint = tint) },
                ),
            )
        }
    }
    // At most one island shows a pill at a time. With settings open the top key is null and its
    // pill fades, while the bottom key becomes "settings". Otherwise the inbox or the current mode
    // id is active.
    val activeTop = if (nav.settingsOpen) null else if (inInbox) "inbox" else nav.modeId

    // Search, settings, the profile and fold form the bottom island.
    val bottomEntries = buildList {
        // Search appears only when the host supplies it.
        if (nav.onSearch != null) {
            // Non-tab entries are drawn as buttons with a state description instead of tab
            // selection.
            add(DockEntry(
                key = "search",
                label = tr("Search"),
                tab = false,
                onClick = { onSearchClick(nav) },
                icon = { tint -> searchIcon(tint) },
            ))
        }
        // Settings and profile are always present, so the bottom island holds two to four entries
        // depending on search and fold.
        add(DockEntry(
            key = "settings",
            label = tr("Settings"),
            tab = false,
            onClick = { onSettingsClick(nav) },
            icon = { tint -> settingsIcon(tint) },
        ))
        // The profile entry never becomes active: activeBottom is only ever "settings" or null.
        add(DockEntry(
            key = "profile",
            label = tr("Your profile"),
            tab = false,
            onClick = { onProfileClick(nav) },
            // The profile entry is drawn with the host's avatar.
            icon = { tint -> profileIcon(avatar = { avatar(it) }, tint = tint) },
        ))
        // The fold entry's label names the action it performs. A compact dock offers "Show
        // labels", and an expanded one offers "Icons only".
        if (canFold) {
            add(DockEntry(
                key = "fold",
                label = tr(if (compact) "Show labels" else "Icons only"),
                tab = false,
                onClick = onFold,
                icon = { tint -> foldIcon(compact = compact, tokens = tokens, tint = tint) },
            ))
        }
    }
    // The bottom island's pill shows only for settings; search, profile and fold have no selected
    // state.
    val activeBottom = if (nav.settingsOpen) "settings" else null

    // The rail: the brand mark sits in the header above the top island; the
    // bottom island sits at the foot.
    Column(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Start))
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(start = 12.dp, end = 4.dp, top = 8.dp, bottom = 12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // weight with fill=false lets the header and top island shrink when the rail is short. The
        // island then scrolls, while the bottom island keeps its natural height at the foot.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Marked as a heading so screen readers can jump to the start of the dock.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .semantics { heading() },
                contentAlignment = Alignment.Center,
            ) {
                OpenMomentumMark(Modifier.width(36.dp).height(28.dp))
            }
            Spacer(Modifier.height(8.dp))
            // Only the top island scrolls. A long mode list therefore stays reachable without
            // pushing search, settings or the profile off screen.
            DockIsland(modeEntries, activeTop, compact, Modifier.weight(1f, fill = false), scrollable = true)
        }
        // It has its own pill state, separate from the top island, because its offsets are
        // measured in its own coordinates.
        DockIsland(
            bottomEntries,
            active = activeBottom,
            compact = compact,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}

// Dock island content: a box with a sliding selection pill and a column of
// dock entries, each with an icon and an optional label.
@Composable
private fun BoxScope.DockIslandContent(
    scrollable: Boolean,
    entries: List<DockEntry>,
    selectedKey: String?,
    compact: Boolean,
    tokens: MomentumTokens,
    pillBounds: SnapshotStateMap<String, Pair<Float, Float>>,
) {
    // The pill and the entry column share this padded box and both align to its top start. Offsets
    // measured relative to the column therefore line up with the pill's own origin.
    Box(
        Modifier
            .then(if (scrollable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(6.dp),
        Alignment.TopStart,
    ) {
        // Drawn before the column so it sits behind the rows. Until the selected row has been
        // placed once, the map has no pair, and the target stays null.
        SlidingPill(selectedKey?.let { pillBounds[it] }, true)
        // spacedBy(4dp) and the 8dp gap spacers are part of each row's measured top. For example,
        // the first mode row's top is the inbox height + 4 + 8 + 4 at least.
        Column(Modifier.fillMaxWidth().selectableGroup(), Arrangement.spacedBy(4.dp), Alignment.Start) {
            // Rows are matched to the pill by key, so two entries with the same key would share,
            // and fight over, one pill position.
            entries.forEach { entry ->
                if (entry.gapBefore) Spacer(Modifier.height(8.dp))
                // selectedKey may be null, and then no row is selected.
                val selected = entry.key == selectedKey
                // Tab entries become part of the selectable group with the Tab role. Others are
                // plain buttons that never announce themselves as tabs.
                val interactive = if (entry.tab) {
                    Modifier.selectable(
                        selected,
                        onClick = entry.onClick,
                        role = Role.Tab,
                    )
                } else {
                    // Non-tab entries report selection through stateDescription below instead of
                    // the selected property.
                    Modifier.clickable(
                        onClick = entry.onClick,
                        role = Role.Button,
                    )
                }
                // The clip is applied before the click modifier, so the ripple stays inside the
                // rounded row.
                Row(
                    Modifier.fillMaxWidth().height(IslandPill.Height)
                        .onPlaced {
                            // onPlaced runs after layout. Writing the map there triggers a
                            // recomposition of the pill with the new target, one frame after the
                            // rows first appear.
                            val rect = it.boundsInParent()
                            // The vertical offset and height are stored, keyed by entry key, for
                            // the vertical pill. Entries sharing a key overwrite each other, and
                            // keys of removed entries stay in the map.
                            pillBounds[entry.key] = rect.top to rect.height
                        }
                        .clip(RoundedCornerShape(50))
                        .then(interactive)
                        .semantics(mergeDescendants = true) {
                            // Compact rows compose no label text, so the label is given here.
                            if (compact) contentDescription = entry.label
                            // Tab rows expose selection to accessibility services directly. For
                            // button rows the role and a spoken state are given instead.
                            if (entry.tab) {
                                this.selected = selected
                            } else {
                                // The Button role is set again inside the merged semantics node,
                                // matching the role already given through clickable.
                                role = Role.Button
                                stateDescription = if (selected) "Selected" else "Not selected"
                            }
                        }
                        .padding(horizontal = if (compact) 0.dp else 14.dp),
                    if (compact) Arrangement.Center else Arrangement.Start,
                    Alignment.CenterVertically,
                ) {
                    // The icon box is 28dp in both modes, so compact rows still center the icon
                    // inside the 88dp rail.
                    Box(Modifier.size(28.dp), Alignment.Center) { entry.icon(selected) }
                    // Labels are composed only when expanded. In compact mode the text exists only
                    // as the semantics description set above.
                    if (!compact) {
                        Spacer(Modifier.width(12.dp))
                        Text(
                            entry.label,
                            color = if (selected) tokens.selected else tokens.text,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            style = MaterialTheme.typography.labelLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

// Records the entry's vertical offset and height in the dock's own coordinates.
internal fun dockEntryPositioned(
  positions: SnapshotStateMap<Any, Pair<Float, Float>>,
  entry: DockEntry,
  coordinates: LayoutCoordinates,
) {
  // Offsets are taken relative to the direct parent, like the onPlaced writers in this file.
  val offset = coordinates.positionInParent()
  // The pair is (top offset, height) in pixels, the vertical form SlidingPill expects.
  val measure = offset.y to coordinates.size.height.toFloat()
  // Skips the write when the stored pair already equals the new one, so an unchanged layout writes
  // no new value into the map.
  if (positions[entry.key] != measure) positions[entry.key] = measure
}

/**
 * Every entry gets its label as the spoken description. Only tab entries also get a spoken
 * selected or not-selected state.
 */
internal fun dockEntrySemantics(entry: DockEntry, selected: Boolean, props: SemanticsPropertyReceiver) {
  with(props) {
    contentDescription = entry.label
    if (entry.tab) stateDescription = if (selected) "Selected" else "Not selected"
  }
}

/** The liquid indicator gliding behind the current selection. */
@Composable
private fun SlidingPill(target: Pair<Float, Float>?, vertical: Boolean) {
  // The target pair is in pixels: (offset, extent) along the main axis, a vertical top and height
  // or a horizontal x and width.
  val density = LocalDensity.current
  val motionAllowed = LocalMotionAllowed.current
  // Both animatables start at zero. They are only read visibly once placed is true, so the zero
  // start never shows as a slide in from the corner.
  val position = remember { Animatable(0f) }
  val size = remember { Animatable(0f) }
  // Set after the first snap. Before that, the pill is kept fully transparent by alpha.
  var placed by remember { mutableStateOf(false) }
  // Fades in when a target appears and out when it becomes null. On fade-out, the last position is
  // kept so the pill vanishes in place.
  val appearance by animateFloatAsState(
    targetValue = if (target != null) 1f else 0f,
    animationSpec = MotionSpecs.fastEffects(),
    label = "pillAlpha",
  )
  // Restarts whenever the target pair or the motion setting changes. A restart cancels any
  // animation still running from the previous target.
  LaunchedEffect(target, motionAllowed) {
    // A null target leaves position and size untouched; only the alpha animation responds.
    val goal = target ?: return@LaunchedEffect
    // The first placement always snaps, and so does every move when motion is not allowed. A newly
    // shown island therefore never animates its pill in from zero.
    if (!placed || !motionAllowed) {
      position.snapTo(goal.first)
      size.snapTo(goal.second)
      placed = true
    } else {
      // Position and size animate together, and the effect finishes only when both do. animateTo
      // starts from the current value and velocity, so a retarget mid-flight continues smoothly.
      coroutineScope {
        launch { position.animateTo(goal.first) }
        launch { size.animateTo(goal.second) }
      }
    }
  }
  val color = IslandPill.color()
  // size is in pixels; converting through the current density gives the Dp that the height or
  // width modifier needs.
  val sizeDp = with(density) { size.value.toDp() }
  // The lambda form of offset reads position.value when placing. Position changes therefore move
  // the pill without building a new modifier.
  val offset = remember(vertical, position) {
    { d: androidx.compose.ui.unit.Density ->
      if (vertical) IntOffset(0, position.value.roundToInt())
      else IntOffset(position.value.roundToInt(), 0)
    }
  }
  // Vertical pills fill the island width and take the animated height. Horizontal pills take the
  // animated width and the fixed pill height.
  Box(
    modifier = Modifier
      .offset(offset)
      .then(
        if (vertical) Modifier.fillMaxWidth().height(sizeDp)
        else Modifier.width(sizeDp).height(IslandPill.Height),
      )
      .graphicsLayer {
        // The pill stretches along its direction of travel and narrows across it by 28% of that
        // amount. For example, a stretch of 0.1 on a vertical pill gives scaleY 1.1 and scaleX
        // 0.972.
        val stretch = IslandPill.stretch(position.velocity)
        if (vertical) {
          scaleY = 1f + stretch
          scaleX = 1f - stretch * 0.28f
        } else {
          scaleX = 1f + stretch
          scaleY = 1f - stretch * 0.28f
        }
        // Multiplying in placed hides the pill until its first snap, even if the alpha animation
        // has already run up to 1.
        alpha = if (placed) appearance else 0f
      }
      .clip(RoundedCornerShape(50))
      .background(color),
  )
}

/**
 * Marks the receiving semantics node as a heading.
 */
internal fun SemanticsPropertyReceiver.tabletTopBarHeading() {
    heading()
}

/**
 * Forwards only the item's id to the caller.
 */
internal fun tabletTopBarSelectFromPill(
    onSelect: (String) -> Unit,
    item: IslandItem,
) {
    onSelect(item.id)
}

/**
 * Speaks the item's label as given, with no translation applied here.
 */
internal fun SemanticsPropertyReceiver.tabletTopBarDescribeIsland(item: IslandItem) {
    contentDescription = item.label
}

/**
 * Same forwarding as the pill path: the item's id goes to onSelect.
 */
internal fun tabletTopBarSelectFromMenu(
    onSelect: (String) -> Unit,
    item: IslandItem,
) {
    onSelect(item.id)
}

/**
 * Tab strip on a glass pill. It narrows to the pill height when nothing is selected
 * and labels are hidden; otherwise it uses the full pill width.
 */
@Composable
fun TabStrip(
    tabs: List<IslandItem>,
    selected: String,
    onSelect: (String) -> Unit,
    badges: Map<String, Int> = emptyMap(),
    labels: Boolean = true,
) {
    // The tokens are read here and passed down, so the content function needs no theme lookup of
    // its own.
    val t = Momentum.tokens
    // A solid glass preference turns translucency off for the strip's surface.
    val solid = GlassPreferences.rememberSolid()
    // Remembered, so the tabs' placements keyed by id survive recomposition.
    val pillBounds = remember { mutableStateMapOf<String, Pair<Float, Float>>() }
    // The minimum width for each tab. For example, with selected "" and labels false it is
    // IslandPill.Height; in every other case it is IslandPill.Width.
    val targetWidth = if (selected.isEmpty() && !labels) IslandPill.Height else IslandPill.Width

    GlassSurface(
        shape = RoundedCornerShape(50),
        translucent = !solid,
    ) {
        // The item-based callback is adapted to the id-based onSelect here, so TabStripContent can
        // stay item-based.
        TabStripContent(
            tabs,
            selected,
            pillBounds,
            badges,
            { onSelect(it.id) },
            targetWidth,
            labels,
            t,
        )
    }
}

/**
 * Draws a horizontally scrolling row of tabs and action buttons over a sliding pill. Each tab is
 * sized at least tabWidth and reports its x and width into pillBounds for the pill to follow.
 */
@Composable
fun BoxScope.TabStripContent(
    items: List<IslandItem>,
    selectedId: String,
    pillBounds: SnapshotStateMap<String, Pair<Float, Float>>,
    badges: Map<String, Int>,
    onSelect: (IslandItem) -> Unit,
    tabWidth: Dp,
    expanded: Boolean,
    tokens: MomentumTokens,
) {
    // Action items are excluded, so an action whose id equals selectedId never gets the pill. If
    // no tab matches, the pill fades out.
    val selectedItem = items.firstOrNull { it.id == selectedId && !it.action }

    // The pill and the row share this padded, scrolled box. Offsets measured in the row match the
    // pill's own origin.
    Box(
        Modifier
            .horizontalScroll(rememberScrollState())
            .padding(6.dp)
    ) {
        // The horizontal pill reads the (x, width) pair recorded by onTabPlaced for the selected
        // id.
        SlidingPill(
            target = selectedItem?.let { pillBounds[it.id] },
            vertical = false,
        )
        // selectableGroup lets accessibility services treat the tabs as one group of choices.
        Row(
            Modifier.selectableGroup(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Action items share the row with tabs but never show as selected.
            items.forEach { item ->
                val selected = item.id == selectedId && !item.action
                // A missing badge entry counts as zero, which shows no badge.
                val badge = badges[item.id] ?: 0
                // Actions are plain buttons with their label as the click label. Tabs are
                // selectable with the Tab role. Both hand the whole item to onSelect.
                val interactionModifier =
                    if (item.action) {
                        Modifier.clickable(onClickLabel = item.label, role = Role.Button) { onTabActionClick(onSelect, item) }
                    } else {
                        Modifier.selectable(
                            selected = selected,
                            role = Role.Tab,
                            onClick = { onTabSelectClick(onSelect, item) },
                        )
                    }
                // Every item records its placement, actions included. Only tab ids are ever looked
                // up by the pill.
                Row(
                    Modifier
                        .height(IslandPill.Height)
                        .widthIn(min = tabWidth)
                        .onPlaced { coordinates -> onTabPlaced(pillBounds, item, coordinates) }
                        .clip(RoundedCornerShape(50))
                        .then(interactionModifier)
                        .semantics(mergeDescendants = true) { onTabSemantics(item, badge, selected, this) }
                        .padding(horizontal = if (expanded) 16.dp else 0.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The badge is drawn in the same centered box as the icon, so its offset is
                    // measured from the icon's center.
                    Box(contentAlignment = Alignment.Center) {
                        // Action icons are enlarged by 16dp and always drawn in the selected style
                        // with the action tint.
                        if (item.action) {
                            RoleIcon(item.role, null, selected = true, tint = tokens.action, size = IslandPill.Icon + 16.dp)
                        } else {
                            RoleIcon(
                                item.role,
                                null,
                                Modifier.confirmedPop(selected),
                                selected,
                                if (selected) tokens.selected else tokens.text.copy(alpha = 0.86f),
                                IslandPill.Icon,
                            )
                        }
                        // The badge sits 11dp right of and 10dp above the icon's center, at least
                        // 18dp wide so one digit makes a circle.
                        if (badge > 0) {
                            Box(
                                Modifier
                                    .offset(11.dp, (-10).dp)
                                    .height(18.dp)
                                    .widthIn(min = 18.dp)
                                    .clip(RoundedCornerShape(50))
                                    .background(tokens.error)
                                    .padding(horizontal = 4.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Counts above nine are capped in the display. For example, 12
                                // shows as "9+", while 9 shows as "9"; the spoken description
                                // still carries the full count.
                                Text(
                                    if (badge > 9) "9+" else badge.toString(),
                                    color = Color.White,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                    }
                    // Labels are translated here at draw time, and actions never get a text label.
                    if (expanded && !item.action) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            tr(item.label),
                            color = if (selected) tokens.selected else tokens.text,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }
}

/** Maps each "My uni" section to a tab item, picking its icon by section key. */
fun myUniTabItems(sections: List<MyUniSection>): List<IslandItem> =
    sections.map { section ->
        val icon = when (section.key) {
            "p:attendance" -> "person-check"
            "p:setup" -> "settings"
            "p:today" -> "home"
            "p:work" -> "edit-profile"
            "p:notices" -> "bell-ring"
            "#spaces-switch-role" -> "tune"
            "s:learn" -> "present-tab-canvas"
            "p:articles" -> "compose"
            "p:people" -> "profile"
            "p:schedule" -> "clock"
            "s:groups" -> "messages"
            "p:library" -> "save"
            else -> "more"
        }
        // Unknown keys fall back to the "more" icon. Each section yields exactly one item, in the
        // same order.
        IslandItem(section.key, section.label, icon)
    }

/**
 * Gives TabletSocialHomeContent the constraints scope it needs to decide whether the side rail
 * fits.
 */
@Composable
fun TabletSocialHome(
    kind: String,
    social: SocialViewModel,
    openActivity: () -> Unit,
) {
    val tokens = Momentum.tokens
    // The width checked is this box's maxWidth, which is the pane width inside the frame, not the
    // screen width.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        TabletSocialHomeContent(kind, social, tokens, openActivity)
    }
}

/**
 * Lays out the social page as a centered feed column with an optional 320dp rail of follow
 * suggestions and an activity shortcut.
 */
@Composable
internal fun BoxWithConstraintsScope.TabletSocialHomeContent(
    section: String,
    model: SocialViewModel,
    tokens: MomentumTokens,
    onActivityClick: () -> Unit,
) {
    // Below 820dp the rail is not composed at all, so only the feed shows.
    val showRail = maxWidth >= 820.dp
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The feed box takes what the fixed rail leaves. For example, at 1200dp it gets 880dp and
        // the feed is capped at 620dp and centered; at 900dp it gets 580dp and the feed fills it.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                modifier = Modifier
                    .widthIn(max = 620.dp)
                    .fillMaxWidth()
                    .fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                // The section key is handed through unchanged to the page.
                SocialPage(section, model)
            }
        }
        if (showRail) {
            // The rail scrolls on its own, independent of the feed.
            Column(
                modifier = Modifier
                    .width(320.dp)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 4.dp, end = 20.dp, top = 8.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The load starts only while the rail is composed, so narrow layouts never call
                // refreshActivity. Keyed on Unit, it runs once each time the rail enters
                // composition, and again if the width drops below 820dp and comes back.
                LaunchedEffect(Unit) { model.refreshActivity(quiet = true) }
                // The carousel and its "See all" pill share this one rounded surface, so they read
                // as a single card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(24.dp))
                        .background(tokens.surface)
                        .padding(vertical = 12.dp),
                ) {
                    // People-to-follow carousel with its "See all" entry directly
                    // below, on one shared surface.
                    SuggestionsCarousel(
                        model,
                        Modifier.fillMaxWidth(),
                        title = tr("People to follow"),
                    )
                    // Tapping this pill only sets the model's suggestionsOpen flag. Whatever that
                    // flag opens is handled outside this file.
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 12.dp)
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(50))
                            .clickable(
                                role = Role.Button,
                                onClick = { onSuggestionsPillClick(model) },
                            )
                            .padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            tr("See all"),
                            color = tokens.selected,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // The whole card is one button that calls onActivityClick; the texts inside are
                // not separately clickable.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .clip(RoundedCornerShape(24.dp))
                        .background(tokens.surface)
                        .clickable(role = Role.Button, onClick = onActivityClick)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the "activity" role icon at its default size and state.
                    RoleIcon("activity", null, tint = tokens.text)
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            tr("Your activity"),
                            color = tokens.text,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Read once into a local, so the condition and the text use the same
                        // value.
                        val activityNew = model.activityNew
                        // A positive count fills the {0} slot. For example, 3 gives tr("{0} new",
                        // "3"); zero or less shows the generic hint instead.
                        Text(
                            if (activityNew > 0) {
                                tr("{0} new", activityNew.toString())
                            } else {
                                tr("Likes, replies and tags")
                            },
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

// What the dock's entries do: each hands the pick to the shell through [TabletNav].
private fun onInboxClick(nav: TabletNav) = nav.onInbox()

/**
 * Passes only the mode's id to the navigator.
 */
private fun onModeClick(nav: TabletNav, mode: SpaceMode) = nav.onMode(mode.id)

/**
 * The safe call means nothing runs when no search handler exists, though the search entry is only
 * added when one is supplied.
 */
private fun onSearchClick(nav: TabletNav) { nav.onSearch?.invoke() }

/**
 * Opening settings is left to the navigator. ModeDock reads nav.settingsOpen to move the pills.
 */
private fun onSettingsClick(nav: TabletNav) = nav.onSettings()

/**
 * The profile is opened through the navigator; the dock itself shows no selected state for it.
 */
private fun onProfileClick(nav: TabletNav) = nav.onProfile()

/**
 * Used only for titles over 14 characters, for example a 15-character title.
 */
private fun shortTitle(mode: SpaceMode) = mode.shortTitle()

// The dock's icons, drawn selected when their entry is the active one.
@Composable
private fun dockTint(selected: Boolean) = if (selected) Momentum.tokens.selected else Momentum.tokens.text

/**
 * The inbox uses the "chats" role icon.
 */
@Composable
private fun inboxIcon(selected: Boolean) = RoleIcon("chats", null, selected = selected, tint = dockTint(selected))

/**
 * Uses the mode's id as its role icon name, so each mode's icon follows its id.
 */
@Composable
private fun modeIcon(mode: SpaceMode, tint: Boolean) = RoleIcon(mode.id, null, selected = tint, tint = dockTint(tint))

/**
 * Same tinting rule as the other role icons.
 */
@Composable
private fun searchIcon(selected: Boolean) = RoleIcon("search", null, selected = selected, tint = dockTint(selected))

/**
 * The settings entry is the only bottom entry that ever receives true here.
 */
@Composable
private fun settingsIcon(selected: Boolean) = RoleIcon("settings", null, selected = selected, tint = dockTint(selected))

/**
 * Draws the host's avatar at 28dp, the same size as the dock's icon box.
 */
@Composable
private fun profileIcon(avatar: @Composable (Dp) -> Unit, tint: Boolean) = avatar(28.dp)

/**
 * A compact dock points right (expand) and an expanded one points left (collapse). The
 * auto-mirrored arrows flip in right-to-left layouts.
 */
@Composable
private fun foldIcon(compact: Boolean, tokens: MomentumTokens, tint: Boolean) = Icon(
    if (compact) Icons.AutoMirrored.Filled.KeyboardArrowRight else Icons.AutoMirrored.Filled.KeyboardArrowLeft,
    null,
    Modifier.size(24.dp),
    tint = if (tint) tokens.selected else tokens.text,
)

/** One glass island of the dock: its entries over the sliding pill of the [active] one. */
@Composable
private fun DockIsland(
    entries: List<DockEntry>,
    active: String?,
    compact: Boolean,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
) {
    // Reads the theme once and passes it into DockIslandContent with the remembered placements.
    val tokens = Momentum.tokens
    // Each island remembers its own placements, so equal keys in the two islands never mix
    // coordinates.
    val pillBounds = remember { mutableStateMapOf<String, Pair<Float, Float>>() }
    // Islands fill the rail width; translucency follows the solid-glass preference, as in the tab
    // strip.
    GlassSurface(modifier.fillMaxWidth(), translucent = !GlassPreferences.rememberSolid()) {
        DockIslandContent(scrollable, entries, active, compact, tokens, pillBounds)
    }
}

// The tab strip's taps, placements and spoken labels.
private fun onTabActionClick(onSelect: (IslandItem) -> Unit, item: IslandItem) = onSelect(item)

/**
 * Tabs and actions forward alike. The caller tells them apart by item.action.
 */
private fun onTabSelectClick(onSelect: (IslandItem) -> Unit, item: IslandItem) = onSelect(item)

/**
 * Stores (x offset, width) in pixels relative to the row, the horizontal form of the pill target.
 */
private fun onTabPlaced(
    pillBounds: SnapshotStateMap<String, Pair<Float, Float>>,
    item: IslandItem,
    coordinates: LayoutCoordinates,
) {
    // The horizontal offset and width, for the horizontal pill.
    pillBounds[item.id] = coordinates.positionInParent().x to coordinates.size.width.toFloat()
}

/**
 * Builds the single merged description for a tab. The badge count is appended in full, so 12 is
 * spoken as "label, 12" even though "9+" is drawn.
 */
private fun onTabSemantics(item: IslandItem, badge: Int, selected: Boolean, props: SemanticsPropertyReceiver) {
    with(props) {
        contentDescription = if (badge > 0) "${tr(item.label)}, $badge" else tr(item.label)
        // Selection is reported only for tabs; actions stay plain buttons.
        if (!item.action) this.selected = selected
    }
}

/**
 * Setting this flag is the pill's only effect here.
 */
private fun onSuggestionsPillClick(model: SocialViewModel) {
    model.suggestionsOpen = true
}
