/*
 * Ignores its argument and always yields null, for any item.
 */
package gartario.audio.play.ui

// Default content type of the list items: none.
internal object ListScreenNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
