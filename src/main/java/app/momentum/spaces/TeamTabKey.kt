package app.momentum.spaces

import app.momentum.account.CompanyMember

/** Maps a list index to the `key` of the item at that index. */
class TeamTabKey(val key: (CompanyMember) -> Any, val items: List<CompanyMember>) : (Int) -> Any {
    /**
     * Compose needs keys unique within the list; index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
