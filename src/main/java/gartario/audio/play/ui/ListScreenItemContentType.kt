/*
 * Adapts a per-item content type function to lookups by index into the given item list.
 */
package gartario.audio.play.ui

internal class ListScreenItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
