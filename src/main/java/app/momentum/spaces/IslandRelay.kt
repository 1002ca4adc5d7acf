package app.momentum.spaces

/** Forwards a message to [BroController.island]. */
private class IslandRelay(private val controller: BroController) : (String) -> Unit {
    /**
     * The text is passed through unchanged.
     */
    override fun invoke(text: String) = controller.island(text)
}
