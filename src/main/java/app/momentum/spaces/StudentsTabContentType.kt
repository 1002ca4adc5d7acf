/*
 * Returns null for any item, so every item gets the same content type.
 */
package app.momentum.spaces

object StudentsTabContentType : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
