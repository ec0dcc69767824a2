/*
 * Suspends for the subscription's next chat-list update; the collector ends its loop on null.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.ChatListSubscription
import dev.ipf.marmotkit.ChatListSubscriptionUpdateFfi

internal suspend fun nextChatListUpdate(
    chatListStream: ChatListSubscription,
): ChatListSubscriptionUpdateFfi? = chatListStream.nextUpdate()
