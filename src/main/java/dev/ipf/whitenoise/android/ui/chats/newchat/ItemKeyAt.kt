/*
 * Wraps a per-item key function so a key can be looked up by list index.
 */
package dev.ipf.whitenoise.android.ui.chats.newchat

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
