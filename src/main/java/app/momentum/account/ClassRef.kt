package app.momentum.account

/** A class an onboarded person belongs to: its id and name. */
data class ClassRef(val id: String, val name: String) {
    /** The name as shown: class names carry a " · " suffix, and only the part before it is shown. */
    val label: String get() = name.substringBefore(" · ")
}
