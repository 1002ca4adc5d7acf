/*
 * Adapts a controller into a plain function that forwards each name to island.
 */
package app.momentum.spaces

internal class IslandFunction(private val controller: BroController) : (String) -> Unit {
    override fun invoke(name: String) { controller.island(name) }
}
