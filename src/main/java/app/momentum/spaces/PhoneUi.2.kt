package app.momentum.spaces

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.momentum.account.PhoneRecord
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

// Content of the YourDevicesSection device list: its error, loading and empty states, and the list itself.

@Composable
private fun ErrorContent(
    model: PhoneViewModel,
    tokens: MomentumTokens,
    ) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null error shows as blank text rather than being skipped, so the retry button still
        // appears.
        Text(
            text = model.devicesError.orEmpty(),
            color = tokens.error,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Retrying reloads the devices through the model.
        TextButton(onClick = { model.refreshDevices() }) {
            Text(text = tr("Try again"), color = tokens.selected)
        }
    }
}

@Composable
private fun LoadingRow(
    tokens: MomentumTokens,
    ) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = tokens.selected, strokeWidth = 2.dp)
        Spacer(Modifier.width(12.dp))
        Text(text = tr("Loading…"), color = tokens.muted)
    }
}

@Composable
private fun NoPhonesText(
    tokens: MomentumTokens,
    ) {
    Text(
        text = tr("No phones yet."),
        modifier = Modifier.padding(16.dp),
        color = tokens.muted,
        style = MaterialTheme.typography.bodyMedium,
    )
}

@Composable
private fun PhoneList(
    list: List<PhoneRecord>,
    state: MutableState<PhoneRecord?>,
    ) {
    Column(verticalArrangement = Arrangement.Top) {
        // Tapping a row stores that row's phone in the shared state, replacing any earlier pick.
        list.forEachIndexed { index, phone ->
            PhoneRow(
                phone,
                { state.value = phone },
            )
            // Dividers go only between rows, so the last phone has none and a single phone shows
            // no divider; an empty list draws nothing.
            if (index < list.lastIndex) {
                Divider()
            }
        }
    }
}

// Clears the picked phone.
private fun clearPicked(state: MutableState<PhoneRecord?>) {
    // Null in this state means no phone is picked.
    state.value = null
}
