package app.momentum.spaces

//One section of My Uni: its key, its display label, and whether it is the current one.
data class MyUniSection(val key: String, val label: String, val current: Boolean)
