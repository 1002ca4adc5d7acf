/*
 * Keeps whole-state snapshots on two stacks: push saves the current state and clears redo, undo
 * and redo move states between the stacks, and replace overwrites the current state without
 * recording history.
 */
package app.momentum.account

import kotlin.collections.ArrayDeque

/**
 * Undo and redo over a sequence of whole states.
 */
class EditHistory<T>(initial: T, private val limit: Int = 50) {
    private val back = ArrayDeque<T>()
    private val forward = ArrayDeque<T>()
    var current: T = initial
        private set

    val canUndo get() = back.isNotEmpty()
    val canRedo get() = forward.isNotEmpty()

    fun push(next: T) {
        // An equal state adds no undo step.
        if (next == current) return
        back.addLast(current)
        // Only the newest limit states are kept; with the default 50, the 51st push drops the
        // oldest.
        if (back.size > limit) back.removeFirst()
        forward.clear()
        current = next
    }

    fun replace(next: T) { current = next }

    fun undo(): T {
        if (back.isNotEmpty()) {
            forward.addLast(current)
            current = back.removeLast()
        }
        return current
    }

    fun redo(): T {
        if (forward.isNotEmpty()) {
            back.addLast(current)
            current = forward.removeLast()
        }
        return current
    }
}
