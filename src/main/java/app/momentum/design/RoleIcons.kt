/*
 * Turns a role string into a sized icon, picked from one of four sources. RoleIcon first maps the
 * role through `aliases` and swaps hyphens for underscores. The result either selects the
 * hand-drawn CreateBadge or forms the name of a drawable resource with an active or inactive
 * suffix. When no such drawable exists, the raw role is looked up in `fallbacks`, and after that a
 * generic "more" drawable is used. CreateBadge draws an eight-lobed ring with a plus sign on a
 * Canvas.
 */
package app.momentum.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Reply
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.BusinessCenter
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renames roles before the drawable lookup only; `fallbacks` is still searched with the unaliased
 * role.
 */
private val aliases = mapOf(
    "chats" to "inbox",
    "signins" to "shield-check",
    "privacy" to "shield-check",
    "notifications" to "bell-ring",
)
/**
 * Keyed by the raw role string, not the aliased or underscored key, and consulted only when no
 * drawable matched.
 */
private val fallbacks = mapOf(
    "workspace" to Icons.Outlined.BusinessCenter,
    "ship" to Icons.Outlined.MailOutline,
    "marketplace" to Icons.Outlined.Storefront,
    "inside-internet" to Icons.Outlined.Public,
    "connect" to Icons.Outlined.WorkOutline,
    "founders" to Icons.Outlined.RocketLaunch,
    "students-community-connectors" to Icons.Outlined.Groups,
    "media" to Icons.Outlined.Article,
    "language" to Icons.Outlined.Translate,
    "people" to Icons.Outlined.Groups,
    "views" to Icons.Outlined.Visibility,
    "plays" to Icons.Outlined.PlayArrow,
    "reply" to Icons.AutoMirrored.Outlined.Reply,
    "copy" to Icons.Outlined.ContentCopy,
)

@Composable
fun RoleIcon(
    role: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    tint: Color = Momentum.tokens.text,
    size: Dp = 24.dp,
) {
    // Android resource names cannot hold hyphens, so "chats" becomes "inbox" and
    // "students-community-connectors" becomes "students_community_connectors".
    val key = (aliases[role] ?: role).replace('-', '_')
    val context = LocalContext.current
    // getIdentifier is a name lookup, so it is cached and rerun only when the key or the selection
    // state changes.
    val resource = remember(key, selected) {
        // Returns 0 when no drawable has that name; for example, "notifications" with selected
        // true looks for "profile_role_bell_ring_active".
        context.resources.getIdentifier("profile_role_${key}_${if (selected) "active" else "inactive"}", "drawable", context.packageName)
    }
    // The create_plus check comes first, so it wins even if a matching drawable exists; the last
    // resort ignores `selected` and always uses the inactive drawable.
    if (key == "create_plus") CreateBadge(contentDescription, modifier.size(size), tint, selected)
    else if (resource != 0) Icon(painterResource(resource), contentDescription, modifier.size(size), tint = tint)
    else fallbacks[role]?.let { Icon(it, contentDescription, modifier.size(size), tint) }
        ?: Icon(painterResource(R.drawable.profile_role_more_inactive), contentDescription, modifier.size(size), tint)
}

/**
 * True for any role without a `fallbacks` entry, whether or not a drawable exists for it.
 */
fun hasSuppliedIcon(role: String): Boolean = role !in fallbacks

@Composable
private fun CreateBadge(contentDescription: String?, modifier: Modifier, tint: Color, filled: Boolean, plus: Color = Color.White) {
    // Canvas exposes no semantics on its own, so the description is attached by hand; null leaves
    // none.
    val accessibility = if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier
    Canvas(modifier.then(accessibility)) {
        // Uses the shorter side so the badge fits inside bounds that are not square.
        val side = size.minDimension
        val cx = center.x; val cy = center.y
        val stroke = side / 12f
        // For a 24-unit side: stroke 2, filled radius 10.56, outlined radius 9.24 - 1 = 8.24, and
        // notch 0.624.
        val base = if (filled) side * .44f else side * .385f - stroke / 2f
        val notch = side * .026f
        // Closed outline whose radius wobbles with eight lobes around the circle
        val burst = Path().apply { for (step in 0..240) {
            val n = (step * 2 * PI / 240).toFloat()
            // cos(8n) makes eight lobes, so the radius swings between base - notch and base +
            // notch.
            val r = base + notch * cos(8f * n)
            // Step 0 lands at the top centre, and rising angles move clockwise because screen y
            // grows downward.
            val x = cx + r * sin(n); val y = cy - r * cos(n)
            if (step == 0) moveTo(x, y) else lineTo(x, y)
        }; close() }
        // Each arm reaches 0.15 of the side from the centre, so the plus spans 7.2 on a 24-unit
        // badge.
        val arm = side * .15f
        val s = Stroke(stroke, cap = StrokeCap.Round)
        if (filled) {
            drawPath(burst, tint)
            // The filled badge draws the plus in `plus` (white by default) over the tinted shape,
            // 15% thicker than the stroke.
            drawLine(plus, Offset(cx - arm, cy), Offset(cx + arm, cy), stroke * 1.15f, StrokeCap.Round)
            drawLine(plus, Offset(cx, cy - arm), Offset(cx, cy + arm), stroke * 1.15f, StrokeCap.Round)
        } else {
            // Round joins soften the corners between the 240 short segments of the outline.
            drawPath(burst, tint, style = Stroke(stroke, join = StrokeJoin.Round))
            drawLine(tint, Offset(cx - arm, cy), Offset(cx + arm, cy), stroke, StrokeCap.Round)
            drawLine(tint, Offset(cx, cy - arm), Offset(cx, cy + arm), stroke, StrokeCap.Round)
        }
    }
}
