/*
 * A task key function that always returns null; INSTANCE is shared.
 */
package app.momentum.spaces

class MyTasksNullKey : (BoardTask) -> Nothing? {
    override fun invoke(p1: BoardTask) = null

    companion object {
        @JvmField
        val INSTANCE = MyTasksNullKey()
    }
}
