package dev.ipf.marmotkit

/**
 * What caused a chat-list row to change. Crosses the FFI as ordinal + 1, so the order matters.
 *
 * The entries are not named anywhere in the app or the bindings; these are the fewest causes the
 * row's contents imply (a new last message, a read-state change, a change to the group itself, a
 * full refresh). Align them with the native enum when it is known.
 */
enum class ChatListUpdateTriggerFfi {
    /**
     * With ordinal + 1, NEW_MESSAGE is sent as 1 and SNAPSHOT_REFRESH as 4; only appending keeps
     * the existing values.
     */
    NEW_MESSAGE,
    READ_STATE_CHANGED,
    GROUP_CHANGED,
    SNAPSHOT_REFRESH;

    companion object
}
