/*
 * Sealed union of two update cases, each wrapping one value: a timeline page or a runtime
 * projection update.
 */
package dev.ipf.marmotkit

sealed class TimelineSubscriptionUpdateFfi {
    data class Page(val page: TimelinePageFfi) : TimelineSubscriptionUpdateFfi() {
        companion object
    }
    data class Projection(val update: RuntimeProjectionUpdateFfi) : TimelineSubscriptionUpdateFfi() {
        companion object
    }

    companion object
}
