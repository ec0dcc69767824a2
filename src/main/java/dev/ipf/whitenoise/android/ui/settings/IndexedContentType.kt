/*
 * Turns a per-item content-type function into one that takes a list index, by looking up the item
 * first.
 */
package dev.ipf.whitenoise.android.ui.settings

internal class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
