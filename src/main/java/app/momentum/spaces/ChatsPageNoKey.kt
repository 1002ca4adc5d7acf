/*
 * A key function that returns null for every input, so no key is given.
 */
package app.momentum.spaces

object ChatsPageNoKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
