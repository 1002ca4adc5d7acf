package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.design.Momentum
import app.momentum.design.tr

/** The heading and explanation above one personal control. */
@Composable
internal fun Title(title: String, body: String) {
    val tokens = Momentum.tokens
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr(title), color = tokens.text, style = MaterialTheme.typography.titleSmall)
        Text(tr(body), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** One chip per option; the chip whose value is [current] shows as selected and a tap hands its value to [onPick]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> Choices(options: List<Pair<T, String>>, current: T, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(
                selected = value == current,
                onClick = { onPick(value) },
                label = { Text(label) },
                modifier = Modifier.heightIn(min = 44.dp),
            )
        }
    }
}

/** A length in minutes as a label: 0 is "Off", 90 is "1 h 30 min". */
@Composable
internal fun minutes(m: Int): String = when {
    m == 0 -> tr("Off")
    m < 60 -> tr("{0} min", m)
    m % 60 == 0 -> tr("{0} h", m / 60)
    else -> tr("{0} h {1} min", m / 60, m % 60)
}

/** A titled switch with an explanation; a flip hands the new value to [onChange]. */
@Composable
internal fun ToggleRow(title: String, body: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val tokens = Momentum.tokens
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(tr(title), color = tokens.text, style = MaterialTheme.typography.titleSmall)
            Text(tr(body), color = tokens.muted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = on, onCheckedChange = onChange)
    }
}
