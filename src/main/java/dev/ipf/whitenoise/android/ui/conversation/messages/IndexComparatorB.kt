/*
 * Sorts indexed values by their index alone, smallest first, ignoring their contents.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

internal class IndexComparatorB<T> : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int =
        compareValues(a.index, b.index)
}
