/*
 * Carries a list of message records and two flags: hasMoreBefore, hasMoreAfter.
 */
package dev.ipf.marmotkit

data class TimelinePageFfi (
    var `messages`: List<TimelineMessageRecordFfi>, 
    var `hasMoreBefore`: kotlin.Boolean, 
    var `hasMoreAfter`: kotlin.Boolean
) {
    
    companion object
}
