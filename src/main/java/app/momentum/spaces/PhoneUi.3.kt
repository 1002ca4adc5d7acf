package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.account.PhoneRecord
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon
import app.momentum.design.tr

// One phone's row: its icon, name, details and a remove button when the phone
// is not the current one.
@Composable
private fun PhoneRow(record: PhoneRecord, onRemove: () -> Unit) {
    val tokens = Momentum.tokens
    Row(
        modifier = Modifier
            // Minimum height only, so the row can grow with its content.
            // The remove action below keeps a 48dp minimum touch target.
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(tokens.cyan.copy(alpha = 0.10f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon also marks the current phone, alongside the badge.
            RoleIcon(
                name = if (record.current) "phone-check" else "devices",
                description = null,
                tint = tokens.text,
            )
        }
        // Taking all remaining width keeps the remove button pinned to the end, whatever the text
        // length.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Name, with a "This phone" badge on the current phone.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight without fill lets a long name shrink first, so the badge stays right
                // after the name and is not pushed out of the row.
                Text(
                    text = record.name,
                    style = MaterialTheme.typography.titleSmall,
                    color = tokens.text,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (record.current) {
                    // Clip comes before background so the fill is rounded; 50 means 50 percent
                    // corners, giving a pill. Padding comes after, so it sits inside the fill.
                    Text(
                        text = "This phone".tr(),
                        style = MaterialTheme.typography.labelSmall,
                        color = tokens.onAction,
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(tokens.action)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    )
                }
            }
            // The device id, monospaced.
            Text(
                text = record.deviceId,
                style = MaterialTheme.typography.bodySmall,
                color = tokens.text,
                fontFamily = FontFamily.Monospace,
            )
            // Placeholder order matters: {0} edition, {1} version name, {2} Android version, {3}
            // source label, which is translated separately before it goes in.
            Text(
                text = "{0} {1} · Android {2} · {3}".tr(
                    editionName(record.edition),
                    record.versionName,
                    record.android,
                    record.source.label.tr(),
                ),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted,
            )
            // The current phone never shows "Signed out", even when signedIn is false.
            Text(
                text = if (!record.signedIn && !record.current)
                    "Signed out · last seen {0}".tr(seen(record.lastSeenAt))
                else "Last seen {0}".tr(seen(record.lastSeenAt)),
                style = MaterialTheme.typography.bodySmall,
                color = tokens.muted,
            )
        }
        // Only other phones get a remove action; the current phone can never be removed from its
        // own row.
        if (!record.current) {
            TextButton(
                onClick = onRemove,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics { phoneRowSemantics(record, this) },
            ) { phoneRowButtonContent(tokens) }
        }
    }
}
