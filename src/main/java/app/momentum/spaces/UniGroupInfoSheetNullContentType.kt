/*
 * Gives every member a null content type, so all rows count as one type.
 */
package app.momentum.spaces

import app.momentum.account.UniMember

internal object UniGroupInfoSheetNullContentType : Function1<UniMember, Void?> {
    operator override fun invoke(item: UniMember): Void? = null
}
