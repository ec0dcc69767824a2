/*
 * Suspends for the next group record; a null result ends the collector's loop.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.AppGroupRecordFfi
import dev.ipf.marmotkit.ChatsSubscription

internal suspend fun nextGroupUpdate(chatStream: ChatsSubscription): AppGroupRecordFfi? =
    chatStream.next()
