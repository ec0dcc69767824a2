package dev.ipf.whitenoise.android.state

/**
 * Toggles [emoji] on the message: if the local user already reacted with it,
 * the own reaction is retracted; otherwise a new reaction is sent.
 */
suspend fun ConversationController.toggleReaction(messageIdHex: String, emoji: String) {
    val account = requireUnlockedAccount()
    // Message ids are matched in lowercase, so mixed-case hex input still finds the timeline entry
    // and record.
    val target = messageIdHex.lowercase()
    // Whether to retract or react is decided once, before the guarded action, from the timeline
    // snapshot; a missing message counts as not reacted. Only an own reaction with this emoji
    // counts, so a second, different emoji is added instead of retracting the first.
    val alreadyMine = timelineMessages.find { it.messageIdHex == target }?.reactions?.let { userHasReaction(it, emoji) } == true
    var reactionCommitted = false
    runCatching {
        try {
            appState.guardedAction {
                if (alreadyMine) {
                    val me = conversationAccountIdHex ?: error("no active account to retract reaction")
                    val ffi = timelineRecords[target]
                    val ownReactions = ffi?.reactions?.userReactions.orEmpty()
                        .filter { it.sender.equals(me, ignoreCase = true) }
                    // Event id of the user's own reaction with this emoji, if one was recorded.
                    val reactionEventId = ownReactions
                        .firstOrNull { it.emoji == emoji && it.reactionMessageIdHex.isNotBlank() }
                        ?.reactionMessageIdHex
                    if (reactionEventId != null) {
                        appState.marmotIo {
                            DeleteReactionAction(account, this@toggleReaction, reactionEventId)(this)
                        }
                    } else if (ownReactions.size == 1 && ownReactions.first().emoji == emoji) {
                        // No recorded reaction event id: fall back to unreacting
                        // from the message itself.
                        appState.marmotIo {
                            unreactFromMessage(account, group.groupIdHex, target)
                        }
                    } else {
                        error("no reaction event to retract for $emoji")
                    }
                } else {
                    appState.marmotIo {
                        reactToMessage(account, group.groupIdHex, target, emoji)
                    }
                    // Set only after the send returns, so a failed reaction leaves any persisted
                    // mutation failure in place; retractions never clear it.
                    reactionCommitted = true
                }
            }
            clearComposerError()
        } finally {
            if (reactionCommitted) clearPersistedMutationFailure(account)
        }
    }.onFailure { failMutation(it, account) }
}
