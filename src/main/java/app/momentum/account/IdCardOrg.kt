/*
 * Holds one organization's name, kind and role list for a card.
 */
package app.momentum.account

data class IdCardOrg(
    val name: String,
    val kind: String,
    val roles: List<String>
)
