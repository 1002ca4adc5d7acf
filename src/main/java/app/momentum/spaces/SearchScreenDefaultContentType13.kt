/*
 * A one-argument function that returns null for every input, whatever it is.
 */
package app.momentum.spaces

import kotlin.jvm.functions.Function1

class SearchScreenDefaultContentType13 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
