/*
 * Key function returning null for every item it is given.
 */
package app.momentum.spaces

object StreamingHomeCNoKey : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
