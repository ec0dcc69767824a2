/*
 * Fetches a shared row's bytes through the controller and hands them to an external-app opener,
 * turning the outcome into a banner. Any failure other than cancellation, whether in fetching or
 * opening, becomes Error. The caller's in-flight flag is reset last.
 */
package dev.ipf.whitenoise.android.ui.medialibrary

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.media.OpenAttachmentResult
import dev.ipf.whitenoise.android.ui.conversation.media.openAttachmentExternally
import java.util.concurrent.CancellationException

/**
 * Open [row]'s attachment in an external app. Shows a banner through [appState] when no app can
 * open it or opening fails, then clears the in-flight flag.
 */
internal suspend fun openFileAttachment(
    appState: WhiteNoiseAppState,
    noOpenAppMessage: String,
    couldntOpenMessage: String,
    context: Context,
    row: SharedMediaRow,
    controller: ConversationController,
    inFlight: MutableState<Boolean>,
) {
    // runCatching also catches coroutine cancellation, so it is rethrown to keep propagating.
    // Every other exception falls back to Error.
    val result =
        runCatching {
            val bytes = fetchBytes(row, controller)
            openAttachmentExternally(
                context = context,
                bytes = bytes,
                fileName = row.reference.fileName,
                mediaType = row.reference.mediaType,
            )
        }.onFailure { if (it is CancellationException) throw it }
            .getOrDefault(OpenAttachmentResult.Error)
    when (result) {
        OpenAttachmentResult.Opened -> Unit
        // No matching app shows a plain banner, while Error is flagged with isError.
        OpenAttachmentResult.NoHandler ->
            appState.present(noOpenAppMessage)
        OpenAttachmentResult.Error ->
            appState.present(couldntOpenMessage, isError = true)
    }
    // Cleared after every non-cancelled outcome, including Opened.
    inFlight.value = false
}
