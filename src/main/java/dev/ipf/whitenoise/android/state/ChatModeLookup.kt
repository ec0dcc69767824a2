package dev.ipf.whitenoise.android.state

/**
 * Per-chat notification mode lookup, bound to a [ChatMutePreferences] instance.
 */
class ChatModeLookup(
    private val receiver: ChatMutePreferences,
) {
    /**
     * Pure delegation with no caching; each call reads the current mode from the bound
     * preferences.
     */
    operator fun invoke(
        account: String,
        groupId: String,
    ): ChatNotifyMode = receiver.mode(account, groupId)
}
