/*
 * Holds fixed composable lambdas, each built once with composableLambdaInstance under its own key
 * and reused as icon and label slots on the file preview screen. Icon entries take a tint Color
 * and draw an 18 dp icon with no content description, either via RoleIcon by role name or via a
 * Material outlined vector. RowScope entries fit button content slots and ignore the scope. Every
 * visible label passes its text through tr before display.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.momentum.design.RoleIcon
import app.momentum.design.tr

// Shared composable lambdas used by the file preview screen.
object ComposableSingletonsFilePreviewKt {

    /**
     * The tint comes from the caller, so one shared instance serves any button color. Its null
     * contentDescription means the surrounding control must supply the accessible label.
     */
    internal val shareIcon: @Composable (Color) -> Unit = composableLambdaInstance(
        key = -2084464385,
        tracked = false,
    ) @Composable { tint: Color ->
      RoleIcon("share", contentDescription = null, tint = tint, size = 18.dp)
    } as @Composable (Color) -> Unit

    internal val downloadIcon: @Composable (Color) -> Unit = composableLambdaInstance(
        key = -2128983178,
        tracked = false,
    ) @Composable { tint: Color ->
      RoleIcon("download", contentDescription = null, tint = tint, size = 18.dp)
    } as @Composable (Color) -> Unit

    /**
     * Uses a Material outlined vector but keeps the same 18 dp size as the RoleIcon entries, so
     * mixed icons line up in a row.
     */
    internal val editIcon: @Composable (Color) -> Unit = composableLambdaInstance(
        key = -1406847846,
        tracked = false,
    ) @Composable { tint: Color ->
      Icon(imageVector = Icons.Outlined.Edit, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
    } as @Composable (Color) -> Unit

    internal val printIcon: @Composable (Color) -> Unit = composableLambdaInstance(
        key = 520449105,
        tracked = false,
    ) @Composable { tint: Color ->
      Icon(imageVector = Icons.Outlined.Print, contentDescription = null, tint = tint, modifier = Modifier.size(18.dp))
    } as @Composable (Color) -> Unit

    internal val tryAgainLabel: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = 777333257,
        tracked = false,
    ) @Composable { _: RowScope ->
      Text(tr("Try again"))
    } as @Composable (RowScope) -> Unit

    internal val exportLabel: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = -969664491,
        tracked = false,
    ) @Composable { _: RowScope ->
      Text(tr("Export"))
    } as @Composable (RowScope) -> Unit

    /**
     * Unlike the other RowScope labels, this one draws an icon, an 8 dp gap and then text. The
     * icon gets no tint, so it uses Icon's default color.
     */
    internal val openInBroIconLabel: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = -1105482819,
        tracked = false,
    ) @Composable { _: RowScope ->
      Icon(imageVector = Icons.Outlined.OpenInBrowser, contentDescription = null, modifier = Modifier.size(18.dp))
      Spacer(modifier = Modifier.width(8.dp))
      Text(tr("Open in Bro"))
    } as @Composable (RowScope) -> Unit

    internal val openInBrowserLabel: @Composable (RowScope) -> Unit = composableLambdaInstance(
        key = 1429174431,
        tracked = false,
    ) @Composable { _: RowScope ->
      Text(tr("Open in browser"))
    } as @Composable (RowScope) -> Unit

    /**
     * Takes no RowScope, so it fits a slot typed as a plain composable rather than a button
     * content slot.
     */
    internal val pageLabel: @Composable () -> Unit = composableLambdaInstance(
        key = 364005509,
        tracked = false,
    ) @Composable {
      Text(tr("Page"))
    } as @Composable () -> Unit
}
