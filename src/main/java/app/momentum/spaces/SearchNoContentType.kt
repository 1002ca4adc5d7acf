/*
 * Content-type function that returns null for whatever item it receives.
 */
package app.momentum.spaces

object SearchNoContentType : Function1<Any?, Any?> { override fun invoke(p: Any?): Any? = null }
