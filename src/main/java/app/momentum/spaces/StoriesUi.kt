/*
 * Shows a horizontal row of story people from the view model, with an add tile first when none of
 * them is the user's own, and opens a full-screen viewer for a chosen person. `StoryRow` loads
 * stories once, and `open` holds the index into `people` of the person being viewed. The viewer is
 * composed only while that index is non-null, and its close callback sets it back to null. Inside
 * the viewer, a person index and a story index choose what is drawn, and each story drawn is
 * reported back through `markStorySeen`.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.momentum.design.Geometry
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import kotlin.math.roundToInt

/**
 * The stories row over Feed: "Your story" to add one while you have none, then everyone with a live
 * story (yours first, unseen before seen); a tap opens the viewer at that person.
 */
@Composable
fun StoryRow(vm: SocialViewModel) {
    val tokens = Momentum.tokens
    // Keyed on `Unit`, so stories load once each time the row enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadStories() }
    val people = vm.storyPeople
    // An index into `people`; it is handed to the item content with `vm`, and the viewer shows
    // only while it is non-null.
    val open = remember { mutableStateOf<Int?>(null) }
    // The sweep starts and ends on the same colour, so the ring shows no seam where the gradient
    // wraps around.
    val ring = Brush.sweepGradient(listOf(tokens.selected, tokens.cyan, tokens.selected))
    val content = StoryRowItemContent(people, people, vm, open, SolidColor(tokens.success), ring, tokens)
    LazyRow(
        contentPadding = PaddingValues(horizontal = Geometry.gutter, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The add tile appears only when no person in the list has `mine` set. It uses the fixed
        // key "add", apart from the author-id keys.
        if (people.none { it.mine }) item("add") {
            Column(
                Modifier.width(72.dp).clickable(onClickLabel = tr("Add to your story")) { vm.startCompose("story") },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(64.dp).border(1.5.dp, tokens.border, CircleShape), contentAlignment = Alignment.Center) {
                    Text("+", color = tokens.selected, style = MaterialTheme.typography.headlineSmall)
                }
                Text(tr("Your story"), Modifier.padding(top = 6.dp), color = tokens.text, maxLines = 1, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Keys are author ids, so each author may appear only once; the lazy row rejects repeated
        // keys.
        items(people.size, key = { people[it].authorId }) { i -> content(this, i) }
    }
    // `start` indexes the same `people` list the row shows; closing clears `open`, which removes
    // the viewer from composition.
    open.value?.let { start -> StoryViewer(people, start, vm) { open.value = null } }
}

/**
 * One story at a time over everything: a tap on the left third goes back, elsewhere on, past the
 * last person it closes; holding pauses, a drag down closes. Each story shown is marked seen.
 */
@Composable
internal fun StoryViewer(people: List<StoryPerson>, start: Int, vm: SocialViewModel, close: () -> Unit) {
    // `pi` picks the person and `si` picks that person's story. Both are remembered, so they reset
    // only when the viewer leaves composition; `si` always begins at 0, whatever `start` is.
    val pi = remember { mutableIntStateOf(start) }
    val si = remember { mutableIntStateOf(0) }
    val paused = remember { mutableStateOf(false) }
    // The vertical drag distance in pixels, written by `StoryDragHandler` and read by the offset
    // below.
    val drag = remember { mutableStateOf(0f) }
    // If either index falls outside its list, for example a person with no items, the viewer draws
    // nothing for that pass and does not call `close`.
    val person = people.getOrNull(pi.intValue) ?: return
    val story = person.items.getOrNull(si.intValue) ?: return
    // Keyed on the story id, so each story is marked seen once when it comes up, not on every
    // recomposition.
    LaunchedEffect(story.id) { vm.markStorySeen(story) }
    // Turning off the platform default width lets the dialog span the whole screen.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .fillMaxSize()
                .offset { IntOffset(0, drag.value.coerceAtLeast(0f).roundToInt()) }
                .background(Color.Black)
                .pointerInput(person, StoryTapHandler(paused, people, si, pi, person, close))
                .pointerInput(Unit, StoryDragHandler(close, drag))
                .padding(16.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                ProfileAvatar(person.name, LocalKnownPhoto.current(person.authorId), vm, 32.dp)
                Text(person.name, Modifier.padding(start = 8.dp).weight(1f), color = Color.White, fontWeight = FontWeight.SemiBold)
                Text(ago(story.at), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelMedium)
                IconButton(onClick = close) { RoleIcon("close", tr("Close"), tint = Color.White) }
            }
            // The counter is 1-based: with `si` at 0 and three items it reads "1 of 3".
            Text(tr("{0} of {1}", si.intValue + 1, person.items.size), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Only the first media item is shown, and the caption is drawn centred in the same
                // box on top of it.
                story.media.firstOrNull()?.let { PulseMedia(it, vm, "Story from ${person.name}") }
                if (story.caption.isNotBlank()) {
                    Text(story.caption, color = Color.White, style = MaterialTheme.typography.headlineSmall)
                }
            }
        }
    }
}
