/*
 * Combines two callbacks into one no-argument action: it runs dismiss first, then calls open with
 * the card's id.
 */
package app.momentum.spaces

import app.momentum.account.ProfileCard

private class DismissAndOpen(
    private val dismiss: () -> Unit,
    private val open: (String) -> Unit,
    private val card: ProfileCard,
) : () -> Unit {
    override fun invoke() {
        dismiss()
        open(card.id)
    }
}
