package app.momentum.spaces

import app.momentum.account.UpiRequest

/** LazyColumn's default `contentType` for the request list: every item untyped. */
object DefaultRequestContentType : (UpiRequest) -> Any? {
    /**
     * Returning null puts every request under one content type, so any slot can be reused for any
     * request.
     */
    override fun invoke(item: UpiRequest): Any? = null
}
