/*
 * Orders indexed values by ascending index and never compares the wrapped values.
 */
package dev.ipf.whitenoise.android.ui.conversation.messages

internal class IndexComparatorA<T> : Comparator<IndexedValue<T>> {
    override fun compare(a: IndexedValue<T>, b: IndexedValue<T>): Int =
        compareValues(a.index, b.index)
}
