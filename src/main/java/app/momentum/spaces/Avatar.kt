package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.momentum.design.Momentum
import app.momentum.design.RoleIcon

/**
 * A round disc [size] dp wide for a chat, caller or payee: a group shows the groups icon, anyone
 * else up to two initials of [name].
 */
@Composable
fun Avatar(name: String, isGroup: Boolean, size: Int) {
    val tokens = Momentum.tokens
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(tokens.selected.copy(alpha = 0.18f)),
        contentAlignment = Alignment.Center,
    ) {
        if (isGroup) {
            RoleIcon("people", null, tint = tokens.selected, size = (size / 2).dp)
        } else {
            val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
            Text(initials, color = tokens.selected, fontWeight = FontWeight.SemiBold, fontSize = (size * 0.38f).sp)
        }
    }
}
