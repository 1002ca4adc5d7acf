/*
 * Turns a per-member key function into an index-based key lookup over items.
 */
package app.momentum.spaces

import app.momentum.account.CompanyMember

private class AssigneePickerKey(
    private val key: (CompanyMember) -> Any,
    private val items: List<CompanyMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
