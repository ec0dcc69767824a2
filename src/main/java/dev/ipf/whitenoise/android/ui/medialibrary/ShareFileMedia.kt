package dev.ipf.whitenoise.android.ui.medialibrary

import android.content.Context
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.media.shareImage
import java.util.concurrent.CancellationException

/**
 * Share [row]'s attachment. If fetching or sharing fails, [couldntOpenMessage] is shown as an
 * error banner through [appState]; cancellation is passed on.
 */
internal suspend fun shareFileMedia(
    context: Context,
    row: SharedMediaRow,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    couldntOpenMessage: String,
) {
    // A successful share shows no banner.
    runCatching {
        val bytes = fetchBytes(row, controller)
        shareImage(context, bytes, row.reference.fileName, row.reference.mediaType)
    }.onFailure {
        // Cancellation is rethrown so the coroutine stops instead of showing an error banner.
        if (it is CancellationException) throw it
        appState.present(couldntOpenMessage, isError = true)
    }
}
