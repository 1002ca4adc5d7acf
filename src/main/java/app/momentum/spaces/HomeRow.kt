package app.momentum.spaces

/**
 * a row on the home screen; value and onClick are optional.
 */
private data class HomeRow(
    val group: String,
    val label: String,
    val icon: String,
    val value: String?,
    val target: String,
    val onClick: (() -> Unit)? = null,
    val keys: List<String> = emptyList(),
)
