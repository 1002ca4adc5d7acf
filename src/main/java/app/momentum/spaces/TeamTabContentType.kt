package app.momentum.spaces

import app.momentum.account.CompanyMember

/** Maps a list index to the `contentType` of the item at that index. */
class TeamTabContentType(val contentType: (CompanyMember) -> Any?, val items: List<CompanyMember>) : (Int) -> Any? {
    /**
     * index must lie within items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
