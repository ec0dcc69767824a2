/*
 * Sealed timeline message change: Upsert carries a trigger and the full record, while Remove
 * carries only a hex message ID and a reason.
 */
package dev.ipf.marmotkit

public sealed class TimelineMessageChangeFfi {
    data class Upsert(
        val trigger: TimelineUpdateTriggerFfi,
        val message: TimelineMessageRecordFfi,
    ) : TimelineMessageChangeFfi() {
        companion object
    }
    data class Remove(
        val messageIdHex: kotlin.String,
        val reason: TimelineRemoveReasonFfi,
    ) : TimelineMessageChangeFfi() {
        companion object
    }

    companion object
}
