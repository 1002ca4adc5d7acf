/*
 * Draws the pay button label by passing the request's amount, formatted by rupees, as the argument
 * to the translated "Pay {0}" text. The RowScope receiver only limits where it can be called.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.momentum.account.UpiRequest
import app.momentum.design.tr
import app.momentum.spaces.UpiViewModel.Companion.rupees

@Suppress("PrivatePropertyName", "UnusedReceiverParameter")
internal class UpiHomePayLabel(private val request: UpiRequest) {
    @Composable
    fun RowScope.Content() {
        Text(tr("Pay {0}", rupees(request.amountPaise)))
    }
}
