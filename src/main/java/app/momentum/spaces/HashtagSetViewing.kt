/*
 * A tap action that stores k and i as a pair in profiles.viewing, replacing any earlier value.
 */
package app.momentum.spaces

internal class HashtagSetViewing(
    private val profiles: ProfileViewModel,
    private val k: String,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        profiles.viewing = k to i
    }
}
