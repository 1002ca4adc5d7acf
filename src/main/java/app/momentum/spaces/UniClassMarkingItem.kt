/*
 * Draws one class chip in a lazy list and lets the user pick which class to mark. Each chip reads
 * its class by index and is highlighted when its id equals vm.classId. Clicking it calls pickClass
 * with that id. The background, text colour and accessibility selected flag all follow the same
 * comparison. The click and semantics callbacks are remembered per view model and class, and per
 * selection, so they are rebuilt only when those inputs change.
 */
package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.momentum.account.UniClass
import app.momentum.design.MomentumTokens

import kotlin.text.substringBefore

internal class UniClassMarkingItem(
    private val items: List<UniClass>,
    private val vm: CourseworkViewModel,
    private val tokens: MomentumTokens,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val uc = items[index]
            // If classId matches no class, no chip is selected.
            val sel = (uc.id == vm.classId)
            // The 50 percent corner radius makes a pill whose height is at least 44dp.
            Box(
                modifier =
                    Modifier
                        .heightIn(min = 44.dp)
                        .clip(RoundedCornerShape(percent = 50))
                        .background(if (sel) tokens.selected else tokens.raised)
                        .clickable(onClick = remember(vm, uc) { UniClassClickAction(vm, uc) })
                        .semantics(properties = remember(sel) { UniClassSemanticsAction(sel) })
                        .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Shows the name up to " · ": "Biology · Year 2" becomes "Biology", and a name
                // without the separator is shown whole.
                Text(
                    text = uc.name.substringBefore(" · "),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (sel) tokens.onAction else tokens.text,
                )
            }
    }
}

/** Picks the chip's class for marking. */
private class UniClassClickAction(private val vm: CourseworkViewModel, private val uc: UniClass) : () -> Unit {
    /**
     * The highlight moves only once vm.classId reflects the picked id.
     */
    override fun invoke() = vm.pickClass(uc.id)
}

/** Marks the chip as selected for accessibility services. */
private class UniClassSemanticsAction(private val sel: Boolean) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.selected = sel
    }
}
