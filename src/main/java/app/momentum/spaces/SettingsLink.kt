package app.momentum.spaces

/** One row in a link card: label, icon, optional trailing value, and the tap action. */
data class SettingsLink(
    val label: String,
    val icon: String,
    val value: String? = null,
    val onClick: () -> Unit,
)
