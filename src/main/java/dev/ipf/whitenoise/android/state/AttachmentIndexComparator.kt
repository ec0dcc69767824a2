/*
 * Sorts media records by ascending attachmentIndex, so attachments come out in their indexed
 * order.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.MediaRecordFfi
import kotlin.comparisons.compareValues

internal class AttachmentIndexComparator : Comparator<MediaRecordFfi> {
    override fun compare(a: MediaRecordFfi, b: MediaRecordFfi): Int =
        compareValues(a.attachmentIndex, b.attachmentIndex)
}
