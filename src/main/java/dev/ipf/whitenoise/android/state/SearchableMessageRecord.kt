/*
 * Adapts a timeline message record to the chat-list search record interface; kind, deleted flag,
 * plaintext, message id and timeline time are each read once, when the object is constructed.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.TimelineMessageRecordFfi
import dev.ipf.whitenoise.android.core.ChatListMessageSearch

class SearchableMessageRecord(record: TimelineMessageRecordFfi) : ChatListMessageSearch.SearchableRecord {
    override val kind: ULong = record.kind
    override val deleted: Boolean = record.deleted
    override val plaintext: String = record.plaintext
    override val messageIdHex: String = record.messageIdHex
    override val timelineAt: ULong = record.timelineAt
}
