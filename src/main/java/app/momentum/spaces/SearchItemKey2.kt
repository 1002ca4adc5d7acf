package app.momentum.spaces

// Maps an item index to the key of the item at that position.
class SearchItemKey2(val key: kotlin.Function1<Any?, Any?>, val items: List<*>) : kotlin.Function1<Int, Any?> { override fun invoke(p: Int): Any? = key.invoke(items[p]) }
