/*
 * Content-type function that ignores its argument and always returns null.
 */
package app.momentum.spaces

private object ConnectHomeItemsNullContentType : (Any?) -> Nothing?
{
    override fun invoke(p1: Any?): Nothing?
    {
        return null
    }
}
