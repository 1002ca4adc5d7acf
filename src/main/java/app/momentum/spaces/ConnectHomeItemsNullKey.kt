/*
 * Key function that ignores its argument and always returns null.
 */
package app.momentum.spaces

private object ConnectHomeItemsNullKey : (Any?) -> Nothing?
{
    override operator fun invoke(p1: Any?): Nothing?
    {
        return null
    }
}
