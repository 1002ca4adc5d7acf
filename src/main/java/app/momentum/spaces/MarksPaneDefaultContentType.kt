/*
 * Content-type function that gives every item of any type the same null type.
 */
package app.momentum.spaces

object MarksPaneDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
