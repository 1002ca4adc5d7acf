/*
 * Builds the accessibility description for a class as a semantics block: the class name, then its
 * attendance percent or translated placeholder text.
 */
package app.momentum.spaces

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.momentum.account.Attendance
import app.momentum.account.UniClass
import app.momentum.design.tr

internal class ContentDescriptionSemantics(private val uniClass: UniClass, private val summary: Attendance.Summary) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // A null percent means nothing is marked yet, so the placeholder replaces it; otherwise 85
        // gives "Maths, 85%".
        receiver.contentDescription = "${uniClass.name}, ${
            summary.percent?.let { "$it%" } ?: tr("No classes marked yet.")
        }"
    }
}
