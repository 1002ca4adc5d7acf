/*
 * Shows post view counts and records views in Compose, working through SocialViewModel. countsView
 * and ViewCount both request a post's count with vm.wantViews when that post id enters
 * composition. countsView then reports a view through vm.seen after the post has stayed visible
 * long enough. ViewCount draws nothing until vm.views holds a count for the post.
 * StoryViewersSheet loads its viewer list once per story id and shows exactly one of these: the
 * error, a spinner, an empty message or the rows.
 */
package app.momentum.spaces

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.momentum.account.Post
import app.momentum.account.StoryViewer
import app.momentum.account.Views
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

import kotlinx.coroutines.delay

/** Translated view-count text for [n], built from [Views.label]. */
@Composable
fun viewsText(n: Int): String {
	// Views.label gives a translation key and an optional argument; a null kind means the key is
	// translated with no argument.
	val (key, kind) = Views.label(n)
	return if (kind == null) tr(key) else tr(key, kind)
}

/**
 * Count a view once the post has stayed at least half on screen for [dwellMs].
 * Leaving the screen (or scrolling off) cancels the dwell, so a scroll past
 * counts nothing. No-op when views are off, except for flow posts.
 */
@Composable
fun Modifier.countsView(post: Post, vm: SocialViewModel, dwellMs: Long = 1_000): Modifier {
	// Flow posts measure dwell even when views are off.
	if (!vm.viewsOn && post.kind != "flow") return this
	// Keyed on post.id, so a slot reused for another post starts as not visible rather than
	// inheriting the old post's state.
	var visible by remember(post.id) { mutableStateOf(false) }
	val view = LocalView.current
	// Counts are fetched only when views are on, so a flow post with views off still tracks dwell
	// but requests no count.
	LaunchedEffect(post.id) { if (vm.viewsOn) vm.wantViews(post.id) }
	// The effect restarts each time visible flips. Turning false during the delay cancels it
	// before vm.seen runs. Each new false-to-true transition that lasts dwellMs calls vm.seen
	// again; this modifier does no deduplication itself.
	LaunchedEffect(post.id, visible) {
		if (!visible) return@LaunchedEffect
		delay(dwellMs)
		vm.seen(post)
	}
	return this.onGloballyPositioned { coords ->
		val r = coords.boundsInWindow()
		// boundsInWindow is clipped to the window, so this is the on-screen height in pixels.
		val shown = r.bottom - r.top
		// The divisor is floored at 1 so a zero-height layout doesn't divide by zero. A 400px post
		// with 150px showing gives frac 0.375. A 3000px post with 1200px showing on a 2000px
		// screen gives frac 0.4, but it still counts because 1200 ≥ 1000.
		val frac = shown / coords.size.height.coerceAtLeast(1)
		// Half of the post, or a piece as tall as half the screen, counts as visible.
		visible = view.isShown && (frac >= 0.5f || shown >= view.height * 0.5f)
	}
}

/** Icon + count for [post]. Renders nothing when views are off or the
 * post's counts are hidden; the full wording is the accessibility label. */
@Composable
fun ViewCount(
	post: Post,
	vm: SocialViewModel,
	modifier: Modifier = Modifier,
	onDark: Boolean = false,
	/** Compact form from [Views.short_] instead of the full text. */
	short: Boolean = false,
	size: Dp = 18.dp,
) {
	// The early return comes before the effect, so hidden or disabled counts never trigger a
	// fetch.
	if (!vm.viewsOn || countsHidden(post, vm)) return
	LaunchedEffect(post.id) { vm.wantViews(post.id) }
	// Nothing is drawn until the count for this post id is present in vm.views.
	val n = vm.views[post.id] ?: return
	val tokens = Momentum.tokens
	val ink = if (onDark) Color.White else tokens.muted
	// Flow posts get the "plays" icon role; every other kind gets "views".
	val noun = if (post.kind == "flow") "plays" else "views"
	// The full wording stays the accessibility label even when the short form is shown.
	// clearAndSetSemantics stops the icon and the text from being read separately.
	val visualDescription = viewsText(n)
	Row(
		modifier = modifier.clearAndSetSemantics { this.contentDescription = visualDescription },
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(4.dp),
	) {
		RoleIcon(noun, contentDescription = null, size = size, tint = ink)
		Text(
			text = if (short) Views.short_(n) else visualDescription,
			color = ink,
			maxLines = 1,
			style = MaterialTheme.typography.labelMedium,
		)
	}
}

/** Who has viewed [story]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoryViewersSheet(story: Post, vm: SocialViewModel, close: () -> Unit) {
	val tokens = Momentum.tokens
	// Null means the list is still loading, which is different from an empty result.
	var viewers by remember(story.id) { mutableStateOf<List<StoryViewer>?>(null) }
	var error by remember(story.id) { mutableStateOf<String?>(null) }
	LaunchedEffect(story.id) {
		// A null result is treated as an empty list. A thrown error is turned into display text by
		// vm.handle.
		runCatching { vm.storyViewers(story.id) }
			.onSuccess { viewers = it ?: emptyList() }
			.onFailure { error = vm.handle(it) }
	}
	ModalBottomSheet(onDismissRequest = close, containerColor = tokens.surface) {
		Column(
			modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding(),
			verticalArrangement = Arrangement.spacedBy(8.dp),
		) {
			Text(tr("Seen by"), style = MaterialTheme.typography.titleLarge,
				color = tokens.text, modifier = Modifier.semantics { heading() })
			Text(
				tr("Only you see who viewed your story."),
				style = MaterialTheme.typography.bodySmall, color = tokens.muted,
			)
			val err = error
			val list = viewers
			// The error is checked first, so it wins over any list state.
			when {
				err != null -> Text(
					err, style = MaterialTheme.typography.bodyMedium, color = tokens.muted,
				)
				list == null -> CircularProgressIndicator(
					modifier = Modifier.padding(16.dp), color = tokens.selected,
				)
				list.isEmpty() -> Text(
					tr("No views yet."),
					style = MaterialTheme.typography.bodyMedium, color = tokens.muted,
					modifier = Modifier.padding(vertical = 16.dp),
				)
				else -> LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
					// Rows are keyed by profileId so they keep their identity across updates.
					// LazyColumn rejects duplicate keys, so profileIds must be unique within the
					// list.
					items(list.size, key = { list[it].profileId }) { i ->
						val viewer = list[i]
						val open = LocalOpenProfile.current
						Row(modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
							.clip(RoundedCornerShape(12.dp))
							// Tapping a row closes the sheet and opens the viewer's profile.
							.clickable(
								onClickLabel = "Open " + viewer.name + "'s profile",
							) { close(); open(viewer.profileId) },
							verticalAlignment = Alignment.CenterVertically) {
							val known = LocalKnownPhoto.current
							// The known-photo lookup is by profileId and is passed to the avatar
							// along with the viewer's name.
							ProfileAvatar(viewer.name, known(viewer.profileId), vm, size = 40.dp)
							Text(
								viewer.name,
								style = MaterialTheme.typography.bodyLarge, color = tokens.text,
								modifier = Modifier.weight(1f).padding(start = 12.dp),
							)
							// ago formats the viewer's timestamp as relative text.
							Text(
								ago(viewer.at),
								style = MaterialTheme.typography.bodySmall, color = tokens.muted,
							)
						}
					}
				}
			}
		}
	}
}
