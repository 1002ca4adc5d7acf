package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/** The attendance register a teacher takes for a class and day, or a student's own summary per class. */
@Composable
fun AttendanceScreen(vm: AttendanceViewModel, close: () -> Unit) {
    val t = Momentum.tokens
    BackHandler(onBack = close)
    val open = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(t.bg).windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(close, Modifier.size(48.dp)) { backIcon(t) }
            Text(tr(if (vm.mode == "mine") "My attendance" else "Register"), color = t.text, style = MaterialTheme.typography.titleLarge)
        }
        vm.error?.let { Text(it, color = t.error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
        vm.notice?.let { Text(it, color = t.success, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
        if (vm.loading) CircularProgressIndicator(Modifier.padding(16.dp), color = t.selected)
        if (vm.mode == "mine") {
            val item = AttendanceItemContent(vm.mine, t, open)
            LazyColumn(Modifier.fillMaxSize()) { items(vm.mine.size) { i -> item(this, i) } }
            return@Column
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            ClassPicker(vm.classes, vm.classId) { vm.pick(it.id) }
        }
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ vm.shiftDate(-1) }) { Text(tr("Previous day")) }
            Text(vm.date, Modifier.weight(1f), color = t.text, style = MaterialTheme.typography.titleSmall)
            TextButton({ vm.shiftDate(1) }) { Text(tr("Next day")) }
        }
        if (vm.alreadyMarked) Text(tr("Already marked for this day."), color = t.muted, modifier = Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.weight(1f)) {
            items(if (vm.loading) emptyList() else vm.students, key = { it.userId }) { s ->
                val status = vm.register[s.userId] ?: "present"
                Row(
                    Modifier.fillMaxWidth().clickable { vm.cycle(s.userId) }.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(listOfNotNull(vm.rolls[s.userId], s.name).joinToString(" · "), Modifier.weight(1f), color = t.text)
                    Icon(stateIcon(status), null, tint = statusColor(status, t), modifier = Modifier.size(20.dp))
                    Text(" " + tr(label(status)), color = statusColor(status, t))
                }
            }
        }
        vm.saving?.let { (done, total) -> Text(tr("Saving {0} of {1}", done + 1, total), color = t.muted, modifier = Modifier.padding(horizontal = 16.dp)) }
        Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedButton(vm::allPresent, Modifier.weight(1f)) { Text(tr("All present"), color = t.text) }
            Button(vm::save, Modifier.weight(1f), enabled = vm.saving == null && vm.students.isNotEmpty()) { Text(tr("Save")) }
        }
    }
}
