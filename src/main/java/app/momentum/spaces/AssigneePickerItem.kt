/*
 * Renders one assignee row as a Pill that is highlighted when its profile id equals current;
 * tapping it passes the id and name to pick.
 */
package app.momentum.spaces

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.momentum.account.CompanyMember

private class AssigneePickerItem(
    private val items: List<CompanyMember>,
    private val names: Map<String, String>,
    private val ws: WorkspaceViewModel,
    private val current: String?,
    private val pick: (Pair<String, String>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        // Members missing from names show an ellipsis, and pick receives that ellipsis; the
        // "(you)" suffix appears only on screen.
        val nm = names[m.profileId] ?: "…"
        val label = if (m.profileId == ws.myProfileId) "$nm (you)" else nm
        Pill(label, current == m.profileId) { pick(m.profileId to nm) }
    }
}
