/*
 * Immutable value holding a group with its members, pins and nullable last-export timestamp.
 */
package app.momentum.account

data class UniGroupDetail(
    val id: String,
    val name: String,
    val info: UniGroup,
    val members: List<UniMember>,
    val pins: List<UniPin>,
    val lastExportAt: Long?,
)
