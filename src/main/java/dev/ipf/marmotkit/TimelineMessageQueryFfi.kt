/*
 * Holds a timeline message query's parameters as nullable, mutable fields in a data class.
 */
package dev.ipf.marmotkit

import kotlin.UInt
import kotlin.ULong

data class TimelineMessageQueryFfi(
    var groupIdHex: String?,
    var search: String?,
    var before: ULong?,
    var beforeMessageId: String?,
    var after: ULong?,
    var afterMessageId: String?,
    var limit: UInt?,
) {
    /**
     * Empty companion object lets extension functions attach to the type.
     */
    companion object
}
