/*
 * Holds ready-made Compose lambdas that each draw one material3 Text, with its string passed
 * through tr, for the labels, placeholders and button contents of the workspace screens. Because
 * they are vals on an object, each lambda is created once and the same instance is handed out on
 * every recomposition.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import app.momentum.design.tr

object ComposableSingletons_WorkspaceUiKt {
    /**
     * The RowScope receiver lets this fit content slots typed as RowScope lambdas, such as a
     * material3 Button's content.
     */
    internal val acceptButton: @Composable RowScope.() -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Accept"))
    }

    /**
     * Having no receiver, this fits plain composable slots such as a text field's placeholder or
     * label.
     */
    internal val searchPlaceholder: @Composable () -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Search people on Momentum"))
    }

    internal val projectNameLabel: @Composable () -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Project name"))
    }

    internal val purposeLabel: @Composable () -> Unit = { ->
        androidx.compose.material3.Text(text = tr("What it's for (optional)"))
    }

    /**
     * SemiBold sets this button text apart from the plain-weight ones like Set and Cancel.
     */
    internal val createProjectButton: @Composable RowScope.() -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Create project"), fontWeight = FontWeight.SemiBold)
    }

    internal val setButton: @Composable RowScope.() -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Set"))
    }

    internal val cancelButton: @Composable RowScope.() -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Cancel"))
    }

    internal val taskLabel: @Composable () -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Task"))
    }

    internal val detailsLabel: @Composable () -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Details (optional)"))
    }

    /**
     * This is bold like createProjectButton.
     */
    internal val addToTodoButton: @Composable RowScope.() -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Add to To do"), fontWeight = FontWeight.SemiBold)
    }

    internal val addToDiscussionLabel: @Composable () -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Add to the discussion"))
    }

    internal val sendButton: @Composable RowScope.() -> Unit = { ->
        androidx.compose.material3.Text(text = tr("Send"))
    }
}
