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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.momentum.account.UniClass
import app.momentum.design.MomentumTokens

import kotlin.text.substringBefore

/**
 * Pill-shaped chip for one class in a lazy list. A chip shows as selected when its id matches
 * vm.classId.
 */
internal class UniClassMarkingItem(
    private val items: List<UniClass>,
    private val vm: CourseworkViewModel,
    private val tokens: MomentumTokens,
) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Records which arguments changed so an unchanged chip can be skipped.
        var dirty = changed
        if (changed and 0x6 == 0)
            dirty = changed or if (composer.changed(scope)) 0x4 else 0x2
        if (changed and 0x30 == 0)
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        // The body is skipped only when the flags mark both scope and index as unchanged and the
        // composer allows skipping.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
            )
            val uc = items[index]
            // Must stay paired with endReplaceGroup below.
            composer.startReplaceGroup(-1833998086)
            sourceInformation(composer, "CN(c)*167@10168L17,168@10221L17,167@10049L424:CourseworkUi.kt#yytsom")
            val sel = (uc.id == vm.classId)
            // Modifier order matters. Clipping comes before background and clickable, so the fill
            // and the touch feedback follow the pill. Padding comes last, so it lies inside the
            // clickable area. The 44dp minimum keeps the chip tall enough to tap.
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
                // Shows only the text before " · ", so "Maths · Room 4" becomes "Maths". A name
                // without the separator is shown whole.
                Text(
                    text = uc.name.substringBefore(" · "),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (sel) tokens.onAction else tokens.text,
                )
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else composer.skipToGroupEnd()
    }
}
