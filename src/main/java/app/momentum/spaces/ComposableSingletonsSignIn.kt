/*
 * Composable label blocks for Momentum ID and password fields are stored as top-level values, each
 * showing text translated through tr.
 */
package app.momentum.spaces

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import app.momentum.design.tr

val `currentIdLabelLambda`: @Composable () -> (Unit) = {
    Text(tr("Current Momentum ID"))
}

/**
 * The sample ID text also goes through tr, so it is looked up like the other labels.
 */
val `sampleIdLambda`: @Composable () -> (Unit) = {
    Text(tr("VNW-1234-AB-5678"))
}

val `passwordLabelLambda`: @Composable () -> (Unit) = {
    Text(tr("Password"))
}

/**
 * The RowScope receiver means this block runs inside a row; it sets its own SemiBold weight and
 * labelLarge style.
 */
val `tryAgainButtonLambda`: @Composable RowScope.() -> (Unit) = {
    Text(tr("Try again"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
}
