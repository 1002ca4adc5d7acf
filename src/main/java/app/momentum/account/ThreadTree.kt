package app.momentum.account

/**
 * Arranges a flat list of replies ([Reply]) into nested threads.
 */
internal object ThreadTree {

    // Anchored to the END (trailing whitespace allowed): prose like
    // "round 3/5 goes live" must never read as a declaration — only a
    // standalone trailing segment does.
    private val PART = Regex("""(?:^|\s)(\d{1,2})/(\d{1,2})\s*$""")

    data class Node(val reply: Reply, val children: List<Node>) {
        // Counts this reply plus every descendant, and is recomputed on each read.
        val size: Int get() = 1 + children.sumOf { it.size }
    }

    /**
     * The chain of replies by `authorId` starting at the top level, following
     * the earliest self-reply at each step.
     */
    fun selfThread(authorId: String, replies: List<Reply>): List<Reply> {
        // A blank id would otherwise match replies with a blank actorId.
        if (authorId.isBlank()) return emptyList()
        val out = mutableListOf<Reply>()
        var parent: String? = null
        while (true) {
            val next = replies
                .filter { it.actorId == authorId && it.parentId == parent }
                .minByOrNull { it.seq } ?: break
            out.add(next)
            parent = next.id
        }
        return out
    }

    /** `hide` = ids made invisible. */
    fun build(
        replies: List<Reply>,
        hide: Set<String> = emptySet(),
        authorId: String = "",
        latest: Boolean = false,
    ): List<Node> {
        val live = replies.filterNot { it.id in hide }
        // A reply whose parent is neither present nor hidden is attached to the root.
        val liveIds = live.map { it.id }.toSet()
        val allIds = liveIds + hide
        val byParent = linkedMapOf<String?, MutableList<Reply>>()
        for (r in live) {
            // Hidden parents keep their id as key so their replies can be lifted later, while
            // unknown parents fall to null.
            val key = r.parentId?.takeIf { it in allIds }
            byParent.getOrPut(key) { mutableListOf() }.add(r)
        }

        /** latest: newest first at the top level; otherwise the author's own
         *  replies first, then larger subtrees (top level only), then oldest
         *  first. */
        fun order(nodes: List<Node>, top: Boolean): List<Node> =
            if (latest && top) nodes.sortedByDescending { it.reply.seq }
            else nodes.sortedWith(
                compareByDescending<Node> { it.reply.actorId == authorId && authorId.isNotBlank() }
                    .thenByDescending { if (top) it.size else 0 }
                    .thenBy { it.reply.seq },
            )

        fun buildNodes(parentKey: String?, depth: Int): List<Node> {
            // Nodes built at depth above 40 get no children, so deeper replies are left out.
            val kids = byParent[parentKey].orEmpty()
                .map { Node(it, if (depth > 40) emptyList() else buildNodes(it.id, depth + 1)) }
            // Replies at the root or directly under a hidden id order as
            // top-level.
            return order(kids, top = parentKey == null || parentKey in hide)
        }

        val roots = buildNodes(null, 0).toMutableList()
        // Replies under hidden ids are lifted to the top level.
        for (hiddenId in hide) roots += buildNodes(hiddenId, 0)
        // Sorted again because lifted replies were appended after the root list.
        return order(roots, top = true)
    }

    /** Parses a trailing "k/N" part label from a caption; null unless
     *  1 <= k <= N and 2 <= N <= 25. */
    fun part(caption: String): Pair<Int, Int>? {
        val m = PART.find(caption) ?: return null
        // At most two digits, so toInt never overflows.
        val k = m.groupValues[1].toInt()
        val n = m.groupValues[2].toInt()
        // "part 3/5" gives 3 to 5, while "6/5" and "1/1" give null.
        return if (k in 1..n && n in 2..25) k to n else null
    }
}
