package app.momentum.spaces

// Gives every item a null value.
object SearchNoKey : Function1<Any?, Any?> { override fun invoke(p: Any?): Any? = null }
