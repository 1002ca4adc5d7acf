/*
 * Turns taps on the story viewer into moves through people and their stories, kept in two shared
 * index states: pi picks the person and si the story within them. A press hands the paused state
 * to pauseWhilePressed. A tap on the left third steps back and any other tap steps forward, and
 * stepping past the last story of the last person calls close.
 */
package app.momentum.spaces

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class StoryTapHandler(
    private val paused: MutableState<Boolean>,
    private val people: List<StoryPerson>,
    private val si: MutableIntState,
    private val pi: MutableIntState,
    private val person: StoryPerson,
    private val close: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = { pauseWhilePressed(paused) },
            onTap = { offset ->
                handleTap(
                    scope = this@invoke,
                    people = people,
                    si = si,
                    pi = pi,
                    close = close,
                    offset = offset,
                    person = person
                )
            }
        )
    }

    // A tap on the left third goes back, anywhere else goes forward.
    private fun handleTap(
        scope: PointerInputScope,
        people: List<StoryPerson>,
        si: MutableIntState,
        pi: MutableIntState,
        person: StoryPerson,
        close: () -> Unit,
        offset: Offset
    ) {
        // Width is in pixels, so on a 900-wide area a tap with x below 300 goes back.
        if (offset.x < scope.size.width / 3f) {
            storyViewerPrev(people, si, pi)
        } else {
            storyViewerNext(
                person = person,
                people = people,
                close = close,
                si = si,
                pi = pi,
            )
        }
    }
}

/** Back one story; from a person's first story, back to the previous person's first story. */
internal fun storyViewerPrev(people: List<StoryPerson>, si: MutableIntState, pi: MutableIntState) {
    // With si and pi both at 0 nothing changes, so backward taps stop at the very first story.
    if (si.intValue > 0) {
        si.intValue -= 1
    } else if (pi.intValue > 0) {
        pi.intValue -= 1
        // Resetting si to 0 lands on the previous person's first story, not their last.
        si.intValue = 0
    }
}

/** On one story; after a person's last story, on to the next person, and after the last person, close. */
internal fun storyViewerNext(person: StoryPerson, people: List<StoryPerson>, close: () -> Unit, si: MutableIntState, pi: MutableIntState) {
    when {
        // The person's item count bounds si, so with 3 items si goes 0, 1, 2 and then moves on.
        si.intValue < person.items.lastIndex -> si.intValue += 1
        // Once pi equals people.lastIndex, close runs instead and both indexes stay unchanged.
        pi.intValue < people.lastIndex -> {
            pi.intValue += 1
            si.intValue = 0
        }
        else -> close()
    }
}
