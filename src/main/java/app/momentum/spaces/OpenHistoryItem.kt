/*
 * Opens an entry from watch history. Entries of kind "watch" are looked up in the watch model,
 * switch the shell to the watch mode and start playback, while every other kind is looked up as a
 * social post and opened as an activity post. A lookup that finds nothing leaves the screen as it
 * is and only sets a translated notice on the social model.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

import app.momentum.design.IslandScrollState
import app.momentum.design.tr

import kotlinx.coroutines.CoroutineScope

/** Open a recent item: a video plays in the player; anything else opens its reel in Social. */
internal suspend fun openHistoryItem(
    h: WatchHistory.Item,
    watch: WatchViewModel,
    social: SocialViewModel,
    settingsOpen: MutableState<Boolean>,
    inInbox: MutableState<Boolean>,
    history: SnapshotStateList<String>,
    uiScope: CoroutineScope,
    modeId: MutableState<String>,
    scroll: IslandScrollState,
    settings: SwitcherSettings,
    tabletNav: TabletNav,
    inbox: InboxViewModel,
    contentSize: MutableState<IntSize>,
    thumbLayer: GraphicsLayer,
    density: Density,
    layoutDirection: LayoutDirection,
    thumbs: SnapshotStateMap<String, ImageBitmap>,
    contentLayer: GraphicsLayer,
    directionState: MutableState<Int>,
    profiles: ProfileViewModel,
) {
    // Only the exact kind string "watch" goes to the player, and any other kind, including unknown
    // ones, is handled as a reel.
    if (h.kind == "watch") {
        watch.videoById(h.id)?.let { video ->
            settingsOpen.value = false; inInbox.value = false
            // Settings and inbox are closed and the watch mode is selected before playback starts.
            selectMode("watch", history, uiScope, modeId, scroll, settings, tabletNav, inbox, inInbox, contentSize, thumbLayer, density, layoutDirection, thumbs, contentLayer, directionState)
            watch.play(video)
        } ?: run { social.notice = tr("That video isn't available any more.") }
    } else {
        social.postById(h.id)?.let { post ->
            settingsOpen.value = false
            // Only settings is closed here, leaving the inbox flag as it was, and the callback
            // sets the viewed profile to the given value paired with 0.
            social.openActivityPost(post, false) { s -> profiles.viewing = s to 0 }
        } ?: run { social.notice = tr("That reel isn't available any more.") }
    }
}
