package app.momentum.spaces

import app.momentum.account.UpiRequest

/** `items` keying by value: `key(items[i])`. */
class ItemKeyAt(
    private val key: (UpiRequest) -> Any,
    private val items: List<UpiRequest>,
) : (Int) -> Any {
    /**
     * i must index items; LazyColumn rejects duplicate keys, so key must be unique per request.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
