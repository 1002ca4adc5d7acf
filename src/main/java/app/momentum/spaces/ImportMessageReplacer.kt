/*
 * Rewrites a regex match using a line from the view model's parsed result.
 */
package app.momentum.spaces

import kotlin.text.MatchResult

private class ImportMessageReplacer(private val vm: PeopleViewModel) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        // Group 1 is one-based, so "3" reads element 2. With no parse or no such line, the match
        // text is kept.
        return vm.parsed
            ?.lines
            ?.getOrNull(m.groupValues[1].toInt() - 1)
            ?.let { "on line $it" }
            ?: m.value
    }
}
