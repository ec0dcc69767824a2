/*
 * Resolves one voice-note attachment of a timeline message to a local file, then starts playback
 * through the shared controller under a key derived from message id, attachment index and source
 * epoch.
 */
package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context

import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.audio.VoicePlaybackController
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.TimelineMessage
import dev.ipf.whitenoise.android.ui.conversation.media.materializeVoiceAttachment
import dev.ipf.whitenoise.android.ui.conversation.media.voicePlaybackKey

/** Materialize the voice-note file and play it; does nothing if materializing fails. */
internal suspend fun playVoiceAttachment(
    message: TimelineMessage,
    idx: Int,
    ref: MediaAttachmentReferenceFfi,
    ownerKey: String,
    context: Context,
    controller: ConversationController,
) {
    // Any direction other than "received" is treated as the user's own message.
    val mine = message.record.direction != "received"
    // Exceptions during materializing become null, so the elvis returns without playing.
    val file = runCatching {
        materializeVoiceAttachment(context, controller, message.record.messageIdHex, idx, ref, mine)
    }.getOrNull() ?: return
    val key = voicePlaybackKey(message.record.messageIdHex, idx, ref.sourceEpoch)
    VoicePlaybackController.play(key, file, ownerKey)
}
