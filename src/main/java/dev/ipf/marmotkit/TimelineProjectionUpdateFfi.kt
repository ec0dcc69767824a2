/*
 * Mutable record pairing a group's timeline messages and changes with an optional chat-list row.
 */
package dev.ipf.marmotkit

data class TimelineProjectionUpdateFfi (
    var groupIdHex: kotlin.String, 
    var messages: List<TimelineMessageRecordFfi>, 
    var changes: List<TimelineMessageChangeFfi>, 
    var chatListRow: ChatListRowFfi?, 
    var chatListTrigger: ChatListUpdateTriggerFfi
) {
    companion object
}
