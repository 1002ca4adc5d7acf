package app.momentum.spaces

/** Asks [vm] for @-mention suggestions for [typing]. */
class SuggestMentionsTask(
    private val vm: SocialViewModel,
    private val typing: Pair<Int, String>?,
) {
    fun run() {
        // A null [typing] still makes the call, passing null; only the text half of the pair is
        // used.
        vm.suggestMentions(typing?.second)
    }
}
