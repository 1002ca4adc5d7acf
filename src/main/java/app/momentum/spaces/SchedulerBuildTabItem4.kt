/*
 * Renders one row of the Build tab list. The class at the given index in items becomes a card with
 * its name, a periods status line, a priority field and two need fields. Its settings are read
 * from vm.needs by class id, and every edit writes a copied setting back under that same id. That
 * map is the only state the rows share with the view model.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/**
 * Item content for the Build tab list: one card per class with its need
 * settings, falling back to the default settings when the class has none yet.
 */
internal class SchedulerBuildTabItem4(
    private val items: List<SchedulerViewModel.ClassInfo>,
    private val vm: SchedulerViewModel,
    private val tokens: MomentumTokens,
) {
    @Composable
@Suppress("UNUSED_PARAMETER")
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val i = index
                val info = items[i]
                // A class with no entry yet shows a fresh NeedSetting. Its first edit then stores
                // that default with one field changed, which creates the entry.
                val n = vm.needs[info.cls.id] ?: SchedulerViewModel.NeedSetting()
                Card {
                    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            info.name,
                            color = tokens.text,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
                        )
                        // At most one status line shows. With periodsScheduled 3 and periodsListed
                        // 5 it reads "3 of 5 periods listed". With no listed periods but some
                        // members, it says the class is not in the timetable. With neither, the
                        // line is left out.
                        if (info.periodsListed > 0) {
                            Text(
                                tr("{0} of {1} periods listed", info.periodsScheduled, info.periodsListed),
                                color = tokens.muted,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        } else if (info.members > 0) {
                            Text(tr("not in the school timetable"), color = tokens.muted, style = MaterialTheme.typography.labelMedium)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(tr("Priority"), color = tokens.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.width(72.dp))
                            // Each callback copies the n that was read when this row composed and
                            // replaces the map entry. So each field edit keeps the other fields as
                            // they were at that read.
                            NumberField(
                                n.priority,
                                { vm.needs[info.cls.id] = n.copy(priority = it) },
                                suffix = "/wk",
                                modifier = Modifier.width(96.dp),
                            )
                        }
                        // This lambda passes its value into labs, and the interactive field below
                        // does the same for interactive. Both write under the class id.
                        NeedField(
                            tr("Labs needed"),
                            NeedCfg.Kind.Lab,
                            tr("Needs specialised rooms and equipment."),
                            tokens,
                        ) { vm.needs[info.cls.id] = n.copy(labs = it) }
                        NeedField(
                            tr("Interactive panels needed"),
                            NeedCfg.Kind.Interactive,
                            tr("Interactive boards or panels."),
                            tokens,
                        ) { vm.needs[info.cls.id] = n.copy(interactive = it) }
                    }
                }
    }
}
