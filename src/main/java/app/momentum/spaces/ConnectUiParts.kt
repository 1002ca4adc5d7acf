package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/** A list section's heading; when [action] is given, a button with that label runs [onAction]. */
@Composable
internal fun SectionHead(title: String, action: String?, onAction: () -> Unit) {
    val tokens = Momentum.tokens
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            tr(title),
            color = tokens.text,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
        )
        if (action != null) TextButton(onClick = onAction) { Text(tr(action), color = tokens.action) }
    }
}

/** A spinner centred across the list while a page loads. */
@Composable
internal fun Loading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Momentum.tokens.action)
    }
}

/**
 * One job in a list: title, who posts it, where and how, the skills it shares with the member's
 * profile, and whether it is applied to or saved. A tap opens the job; the bookmark saves it on
 * this phone.
 */
@Composable
internal fun JobCard(job: ConnectJob, vm: ConnectViewModel) {
    val tokens = Momentum.tokens
    val id = job.record.id
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(tokens.surface)
            .clickable(onClickLabel = tr("Open")) { vm.openJob = id }
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                job.job.title.ifBlank { job.record.title },
                color = tokens.text,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = { vm.toggleSaved(id) }, modifier = Modifier.heightIn(min = 44.dp)) {
                Text(if (id in vm.saved) tr("Saved") else tr("Save"), color = tokens.action)
            }
        }
        Text(vm.companyOf(job), color = tokens.text, style = MaterialTheme.typography.bodyMedium)
        val where = listOf(job.job.location, job.job.workplace, job.job.type, job.job.pay).filter { it.isNotBlank() }
        if (where.isNotEmpty()) {
            Text(where.joinToString(" · "), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
        val matched = vm.matchedSkills(job)
        if (matched.isNotEmpty()) {
            Text(tr("Your skills: {0}", matched.joinToString(", ")), color = tokens.success, style = MaterialTheme.typography.labelMedium)
        }
        when {
            job.record.owner -> Text(tr("Posted by you"), color = tokens.muted, style = MaterialTheme.typography.labelMedium)
            vm.appliedTo(id) -> Text(tr("Applied"), color = tokens.muted, style = MaterialTheme.typography.labelMedium)
        }
    }
}
