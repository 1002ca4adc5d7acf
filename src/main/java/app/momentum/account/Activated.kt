/*
 * A plain data record whose equality and copies follow its five fields.
 */
package app.momentum.account

data class Activated(
    val institutionId: String,
    val institutionName: String,
    val roles: List<String>,
    val rollNo: String?,
    val classes: Int,
)
