package app.momentum.spaces

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

private fun setElectionCardFirst(state: MutableState<String?>, slotId: String) {
    state.value = slotId
}

private fun setElectionCardSecond(state: MutableState<String?>, slotId: String) {
    state.value = slotId
}

@Composable
fun CreateElectionCreateButton(
    model: ElectionsViewModel,
    validPoll: Boolean,
    onClose: () -> Unit,
    seededQuestions: List<String>,
    question: MutableState<String>,
    firstOption: MutableState<String?>,
    secondOption: MutableState<String>,
    tokens: MomentumTokens,
) {
    // Reading the states here makes the button recompose, so its enabled state follows every edit.
    val q = question.value
    val first = firstOption.value
    // Keyed only on model, validPoll and onClose. The lambda reads the states' current values when
    // clicked, so text edits need no new lambda.
    val onCreate = remember(model, validPoll, onClose) {
        {
            model.create(
                q = question.value,
                correct = if (validPoll) firstOption.value else null,
                options = secondOption.value,
                onSuccess = onClose,
            )
        }
    }
    // Needs a non-blank question and no busy model. If the question equals the first seeded
    // question, a first option must also be picked. An empty seededQuestions throws here.
    TextButton(
        onClick = onCreate,
        enabled = !model.busy && q.isNotBlank() &&
            (q != seededQuestions[0] || first != null),
        content = {
            Text(
                text = "Create".tr(),
                color = tokens.selected,
            )
        },
    )
}

@Composable
fun CreateElectionCancelButton(onClose: () -> Unit, tokens: MomentumTokens) {
    TextButton(
        onClick = onClose,
        content = { Text(text = "Cancel".tr(), color = tokens.text) },
    )
}

private fun setCreateElectionFirst(state: MutableState<String>, slotId: String) {
    state.value = slotId
}

private fun setCreateElectionSecond(state: MutableState<String?>, slotId: String) {
    state.value = slotId
}

private fun setCreateElectionThird(state: MutableState<String>, slotId: String) {
    state.value = slotId
}
