/*
 * Content-type function that gives every class, including null, the same null type.
 */
package app.momentum.spaces

import app.momentum.account.UniClass

object ClassPickerDefaultContentType : (UniClass?) -> Nothing? {
    override fun invoke(it: UniClass?): Nothing? = null
}
