/*
 * Renders one row of a lazy task sheet, looked up by index in the records list. Activity records
 * appear as a single muted caption line with their timestamp. All other records appear as a
 * rounded card with the body, the author and the time. The creation time is formatted in the
 * device zone and default locale.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.momentum.account.ModeRecord
import app.momentum.account.TaskMeta
import app.momentum.design.MomentumTokens

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

internal class TaskSheetItem(
    private val items: List<ModeRecord>,
    private val t: MomentumTokens,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val record = items[i]
        val activity = TaskMeta.isActivity(record.body)
        // created is read as epoch milliseconds, so a value might render as "5 Mar, 3:07 PM".
        val time = Instant.ofEpochMilli(record.created)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("d MMM, h:mm a"))
        if (activity) {
            // Activity entries drop their trailing profile link before display
            val cleanBody = record.body.replace(
                Regex(""" · momentum://profile/[0-9a-f-]{36}"""), ""
            )
            val body = "$cleanBody · $time"
            Text(text = body, color = t.muted, style = MaterialTheme.typography.labelMedium)
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(t.surface)
                    .padding(12.dp),
            ) {
                Text(text = record.body, color = t.text, style = MaterialTheme.typography.bodyMedium)
                // Only the owner flag decides the author label.
                val by = if (record.owner) "You" else "Teammate"
                Text(text = "$by · $time", modifier = Modifier.padding(top = 4.dp), color = t.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
