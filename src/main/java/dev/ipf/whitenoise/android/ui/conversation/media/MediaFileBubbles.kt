package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.audio.VoicePlaybackController
import dev.ipf.whitenoise.android.state.ConversationController
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.playVoiceAttachment
import kotlinx.coroutines.launch

@Composable
private fun AttachmentRow(
    onClick: () -> Unit,
    onLongPress: (() -> Unit)?,
    leading: @Composable () -> Unit,
    title: String,
    subtitle: String?,
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.widthIn(min = 180.dp, max = 280.dp).combinedClickable(onClick = onClick, onLongClick = onLongPress),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()
            Column {
                Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * A voice note: play / pause. The note is fetched into a local file on first play; only one note
 * plays at a time (see [VoicePlaybackController]).
 */
@Composable
fun MediaVoiceBubble(
    messageId: String,
    index: Int,
    reference: MediaAttachmentReferenceFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onLongPress: (() -> Unit)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var preparing by remember(messageId, index) { mutableStateOf(false) }
    val key = voicePlaybackKey(messageId, index, reference.sourceEpoch)
    val playing = VoicePlaybackController.isPlaying && VoicePlaybackController.currentKey == key
    val toggle: () -> Unit = {
        val message = controller.timeline.firstOrNull { it.record.messageIdHex == messageId }
        when {
            playing -> VoicePlaybackController.pause()
            message == null || preparing -> Unit
            else -> scope.launch {
                preparing = true
                try {
                    playVoiceAttachment(message, index, reference, controller.group.groupIdHex, context, controller)
                    if (VoicePlaybackController.currentKey != key) appState.present(R.string.voice_message_failed, isError = true)
                } finally {
                    preparing = false
                }
            }
        }
    }
    AttachmentRow(
        onClick = toggle,
        onLongPress = onLongPress,
        leading = {
            IconButton(onClick = toggle, modifier = Modifier.size(36.dp)) {
                if (preparing) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        stringResource(if (playing) R.string.voice_message_pause else R.string.voice_message_play),
                    )
                }
            }
        },
        title = stringResource(R.string.reply_media_voice),
        subtitle = if (mine) null else reference.fileName.takeIf { it.isNotBlank() },
    )
}

/** A document: its name and type; a tap fetches it and hands it to an app that can open it. */
@Composable
fun MediaFileBubble(
    messageId: String,
    index: Int,
    reference: MediaAttachmentReferenceFfi,
    controller: ConversationController,
    appState: WhiteNoiseAppState,
    mine: Boolean,
    onLongPress: (() -> Unit)?,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var opening by remember(messageId, index) { mutableStateOf(false) }
    AttachmentRow(
        onClick = {
            if (!opening) {
                opening = true
                scope.launch {
                    try {
                        val bytes = runCatching { attachmentBytes(controller, messageId, index, reference, mine) }.getOrNull()
                        val result = if (bytes == null) {
                            OpenAttachmentResult.Error
                        } else {
                            openAttachmentExternally(context, bytes, reference.fileName, reference.mediaType)
                        }
                        when (result) {
                            OpenAttachmentResult.Opened -> Unit
                            OpenAttachmentResult.NoHandler -> appState.present(R.string.media_no_app_to_open)
                            OpenAttachmentResult.Error -> appState.present(R.string.media_couldnt_open, isError = true)
                        }
                    } finally {
                        opening = false
                    }
                }
            }
        },
        onLongPress = onLongPress,
        leading = {
            if (opening) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                Icon(Icons.Filled.Description, stringResource(R.string.media_open), Modifier.size(24.dp))
            }
        },
        title = reference.fileName.ifBlank { stringResource(R.string.reply_media_document) },
        subtitle = reference.mediaType.ifBlank { null },
    )
}
