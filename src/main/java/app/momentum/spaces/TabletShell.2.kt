package app.momentum.spaces

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.MotionSpecs
import app.momentum.design.OpenMomentumMark
import app.momentum.design.tr

/**
 * Side rail with two islands whose width animates between 88 dp (icons only) and 220 dp (with
 * labels).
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
    // An open settings page overrides the inbox, so the inbox is never marked as active over it.
    val inInbox = nav.inInbox && !nav.settingsOpen

    // The top island holds the Inbox and mode entries.
    val modeEntries = buildList {
        // The inbox leads the top island, indented like the modes.
        add(
            DockEntry(
                id = "inbox",
                label = tr("Inbox"),
                indent = true,
                onClick = { onInboxClick(nav) },
                icon = { inboxIcon(it) },
            ),
        )
        // Titles longer than 14 characters use the short form.
        modes.forEach { mode ->
            add(
                DockEntry(
                    id = mode.id,
                    label = if (mode.title.length > 14) shortTitle(mode) else mode.title,
                    indent = true,
                    gapAbove = mode == modes.first(),
                    onClick = { onModeClick(nav, mode) },
                    icon = { tint -> modeIcon(mode, tint = tint) },
                ),
            )
        }
    }
    // While settings is open no top entry is marked, and activeBottom marks settings instead, so
    // at most one entry is active across both islands.
    val activeTop = if (nav.settingsOpen) null else if (inInbox) "inbox" else nav.modeId

    // Search, settings, the profile and fold form the bottom island.
    val bottomEntries = buildList {
        // Search appears only when the host supplies it.
        if (nav.onSearch != null) {
            add(DockEntry(
                id = "search",
                label = tr("Search"),
                indent = false,
                onClick = { onSearchClick(nav) },
                icon = { tint -> searchIcon(tint) },
            ))
        }
        add(DockEntry(
            id = "settings",
            label = tr("Settings"),
            indent = false,
            onClick = { onSettingsClick(nav) },
            icon = { tint -> settingsIcon(tint) },
        ))
        add(DockEntry(
            id = "profile",
            label = tr("Your profile"),
            indent = false,
            onClick = { onProfileClick(nav) },
            // The profile entry is drawn with the host's avatar.
            icon = { tint -> profileIcon(avatar = { avatar(it) }, tint = tint) },
        ))
        if (canFold) {
            // The label names what a tap does, not the current state: a compact rail offers "Show
            // labels".
            add(DockEntry(
                id = "fold",
                label = tr(if (compact) "Show labels" else "Icons only"),
                indent = false,
                onClick = onFold,
                icon = { tint -> foldIcon(compact = compact, tokens = tokens, tint = tint) },
            ))
        }
    }
    // Pairs with activeTop: only settings can be active down here.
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
        // fill = false lets this column shrink to its content; with SpaceBetween on the rail, the
        // bottom island still sits at the foot.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f, fill = false),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Marked as a heading so accessibility services treat the brand mark as the rail's
            // title.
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
            // The top island takes leftover height without demanding it and scrolls, so a long
            // mode list scrolls inside it instead of pushing the bottom island off the rail.
            DockIsland(modeEntries, activeTop, compact, Modifier.weight(1f, fill = false), scrollable = true)
        }
        // Not weighted, so the bottom island always gets its full height and only the top island
        // gives way.
        DockIsland(
            bottomEntries,
            active = activeBottom,
            compact = compact,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
