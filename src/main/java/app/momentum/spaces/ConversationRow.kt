package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.momentum.account.Conversation
import app.momentum.design.Momentum
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One chat in a chat list: avatar, title, last message and time; an unread chat shows its title
 * in bold with a dot. Tapping it runs [open].
 */
@Composable
fun ConversationRow(c: Conversation, unread: Boolean, open: () -> Unit) {
    val tokens = Momentum.tokens
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .clickable(onClickLabel = "Open ${c.title}", onClick = open)
            .heightIn(min = 64.dp)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(c.title, c.isGroup, 48)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(
                c.title, color = tokens.text, style = MaterialTheme.typography.titleSmall,
                fontWeight = if (unread) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (c.last.isNotBlank()) Text(
                c.last, color = if (unread) tokens.text else tokens.muted,
                style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // A conversation with no messages yet has time 0 and shows no time.
            if (c.at > 0) Text(chatTime(c.at), color = tokens.muted, style = MaterialTheme.typography.labelSmall)
            if (unread) Box(Modifier.padding(top = 6.dp).size(10.dp).clip(CircleShape).background(tokens.selected))
        }
    }
}

/** Today's times as "3:07 PM", older ones as "5 Mar". */
private fun chatTime(at: Long): String {
    val time = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault())
    val pattern = if (time.toLocalDate() == LocalDate.now()) "h:mm a" else "d MMM"
    return time.format(DateTimeFormatter.ofPattern(pattern))
}
