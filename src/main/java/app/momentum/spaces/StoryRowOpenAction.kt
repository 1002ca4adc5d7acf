/*
 * When invoked, stores the person's position in people into the shared open state; absent gives
 * -1.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState

internal class StoryRowOpenAction(
    val people: List<StoryPerson>,
    val person: StoryPerson,
    val openState: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        openState.value = people.indexOf(person)
    }
}
