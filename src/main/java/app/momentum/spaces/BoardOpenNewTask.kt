/*
 * Callback that sets a shared MutableState flag to true; repeated calls leave it true.
 */
package app.momentum.spaces

import androidx.compose.runtime.MutableState

/** Sets the new-task flag. */
internal class BoardOpenNewTask(
        private val newTask: MutableState<Boolean>,
    ) : () -> Unit {
        override fun invoke() {
            newTask.value = true
        }
    }
