/*
 * Enum of the four reasons a timeline entry can be removed.
 */
package dev.ipf.marmotkit

enum class TimelineRemoveReasonFfi {
    
    INVALIDATED,
    CLEARED,
    PRUNED,
    NO_LONGER_MATCHES_QUERY;
    companion object
}
