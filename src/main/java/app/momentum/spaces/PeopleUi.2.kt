package app.momentum.spaces

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTheme
import app.momentum.design.RoleIcon
import app.momentum.design.tr
import java.io.File

/**
 * Screen for the people list and the people import. Destructive actions from the list wait for a
 * typed confirmation, and activation slips open in the file preview.
 */
@Composable
fun PeopleScreen(
    vm: PeopleViewModel,
    previewModel: FilePreviewViewModel? = null,
    onBack: () -> Unit,
) {
    val tokens = MomentumTheme.tokens
    // A destructive action waiting on its typed confirmation.
    var pendingAction by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }

    // Opens a file in the preview viewer, labelled as coming from My Uni.
    fun show(file: File, mimeType: String) {
        // With no preview model nothing opens, so the download button does nothing.
        previewModel?.open(PreviewSource.Local(file, file.name, mimeType, tr("My Uni")))
    }

    // Back first closes the slips panel, which deletes the slip file, and leaves the screen only
    // when no slips are shown. The header back button leaves directly.
    BackHandler {
        if (vm.slips != null) vm.dismissSlips() else onBack()
    }
    Column(Modifier.fillMaxSize().background(tokens.bg)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) {
                RoleIcon("back", tr("Back to My Uni"), tint = tokens.text)
            }
            Text(
                tr("People"),
                modifier = Modifier.semantics { heading() },
                color = tokens.text,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // Weight 1 lets the list take the space left between the header and the status line.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Scrolls sideways so the pills stay on one line.
            item {
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first value is the tab id that is written to vm.tab and matched below.
                    // The second is the label shown.
                    listOf("people" to tr("Everyone"), "import" to tr("Import people")).forEach { (id, label) ->
                        Pill(label, vm.tab == id, remember(vm, id) { { vm.tab = id } })
                    }
                }
            }
            // Activation slips: shown once, deleted on close.
            vm.slips?.let { slips ->
                item {
                    Panel {
                        Text(
                            tr("Activation slips ready"),
                            color = tokens.text,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            tr("Each slip has the person's Momentum ID, a one-time code and a QR code. Print them now: Momentum keeps only a fingerprint of each code, so they can't be shown again. Close this screen and the file is deleted from this phone."),
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Keyed on the slip file and the preview model, so a new slips file gets a
                        // new handler.
                        Primary(
                            tr("Download slips (PDF)"),
                            onClick = remember(previewModel, slips) {
                                { show(slips, "application/pdf") }
                            },
                        )
                    }
                }
            }
            // Accounts that exist but never received their codes: steering to re-issue
            // the codes, not back into the import.
            if (vm.codesLost) {
                item {
                    Panel {
                        Text(
                            tr("Codes needed"),
                            color = tokens.text,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            tr("The accounts are made, but their codes were lost on the way. New codes replace them; nothing else changes."),
                            color = tokens.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Disabled while the view model is busy, so a second tap can't start
                        // another re-issue.
                        Primary(
                            tr("Make new codes for everyone waiting"),
                            !vm.busy,
                            remember(vm) { { vm.reissue() } },
                        )
                    }
                }
            }
            // Any tab other than "import", including "people", shows the people list. The ids here
            // must match the pill ids above.
            when (vm.tab) {
                "import" -> importItems(vm, ::show)
                else -> peopleItems(vm) { text, action -> pendingAction = text to action }
            }
        }
        // Kept outside the list so it stays visible below it. The assertive live region makes
        // screen readers announce each status at once.
        vm.status?.let { status ->
            Text(
                status,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { liveRegion = LiveRegionMode.Assertive }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = tokens.signalWarm,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // The first value is the word the user must type. The action runs only on confirm, and
    // dismissing clears it without running.
    pendingAction?.let { (wanted, action) ->
        TypedConfirm(
            title = tr("Type to confirm"),
            guidance = tr("This is destructive and can't be undone here. Type the word below to confirm."),
            phrase = wanted,
            onConfirm = { action() },
            onDismiss = { pendingAction = null },
        )
    }
}
