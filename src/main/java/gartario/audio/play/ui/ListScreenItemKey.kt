/*
 * Turns a per-item key function into a per-index lookup over a fixed item list.
 */
package gartario.audio.play.ui

internal class ListScreenItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside the list throws, as List.get does.
        return key(items[index])
    }
}
