/*
 * Adapts a per-member content-type function into an index-based lookup over a fixed member list,
 * the form lazy-list builders expect.
 */
package app.momentum.spaces

import app.momentum.account.CompanyMember

private class AssigneePickerContentType(
    private val contentType: (CompanyMember) -> Any?,
    private val items: List<CompanyMember>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
