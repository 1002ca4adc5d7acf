package app.momentum.spaces

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.momentum.design.MomentumTokens
import app.momentum.design.tr

/**
 * Passed through tr like the given posts, so this is a translation key as well as the English
 * label.
 */
private val CUSTOM_POST_LABEL = "Other post"

/**
 * Form fields for creating an election: post chips (the given posts plus a custom one),
 * the custom post name, the class choice and the description.
 */
@Composable
private fun CreateElectionFields(
    posts: List<String>,
    tokens: MomentumTokens,
    model: ElectionsViewModel,
    otherPost: MutableState<Boolean>,
    post: MutableState<String>,
    classId: MutableState<String?>,
    descriptionState: MutableState<String>,
) {
    // These delegates read and write the caller's states, so the caller sees every choice and it
    // outlives this composable.
    var otherPostSelected by otherPost
    var selectedPost by post
    var selectedClass by classId
    var description by descriptionState
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // An empty value stands for the custom post.
            (posts.map { it to tr(it) } + ("" to tr(CUSTOM_POST_LABEL)))
                .forEach { (value, label) ->
                    val selected = if (value.isEmpty()) otherPostSelected else {
                        // A given chip lights only while the custom chip is off, so a custom name
                        // typed to match a given post never highlights two chips.
                        !otherPostSelected && selectedPost == value
                    }
                    Box(
                        modifier = Modifier
                            .heightIn(min = 36.dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (selected) tokens.selected else tokens.raised)
                            .clickable {
                                if (value.isEmpty()) {
                                    otherPostSelected = true
                                    // Clearing the post makes the custom name field start empty
                                    // instead of showing the given post picked before.
                                    selectedPost = ""
                                } else {
                                    otherPostSelected = false
                                    selectedPost = value
                                    // Only the first given post and the custom post carry a class,
                                    // so picking any other given post drops a class chosen
                                    // earlier, while switching to the first post keeps it.
                                    if (value != posts[0]) selectedClass = null
                                }
                            }
                            .semantics { this.selected = selected }
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            color = if (selected) tokens.onAction else tokens.text,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
        }
        if (otherPostSelected) {
            OutlinedTextField(
                value = selectedPost,
                onValueChange = { selectedPost = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(tr("Post name (max 80 characters)")) },
                singleLine = true,
            )
        }
        // posts must not be empty, since posts[0] is read here and in the click handler. For the
        // custom post the class stays optional: null means the whole university.
        if (selectedPost == posts[0] || otherPostSelected) {
            Text(
                text = tr(
                    if (selectedPost == posts[0])
                        "Which class? Its students stand and vote."
                    else "For one class, choose it; leave it empty for the whole university.",
                ),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            ClassPicker(
                classes = model.classes,
                selectedId = selectedClass,
                onSelected = { selectedClass = it.id },
            )
        } else {
            // The other given posts are elected across the whole university.
            Text(
                text = tr("The whole university's students stand and vote. Who may stand (for example only girls for the girls' representative) is your college's rule: you approve each candidate."),
                color = tokens.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Input past 500 characters, pasted text included, is dropped.
        OutlinedTextField(
            value = description,
            onValueChange = { description = it.take(500) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Description")) },
            minLines = 2,
        )
    }
}
