package app.momentum.spaces

import app.momentum.account.PageCurl

/**
 * As a data class, equality compares from, corner and forward together.
 */
private data class Turn(val from: Int, val corner: PageCurl.Pt, val forward: Boolean)
