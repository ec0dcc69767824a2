package dev.ipf.whitenoise.android.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.MessageTextCopy

/** The localized stand-in texts for message bodies, built once per composition and language. */
@Composable
fun rememberMessageTextCopy(): MessageTextCopy {
    val photo = stringResource(R.string.reply_media_photo)
    val video = stringResource(R.string.reply_media_video)
    val voice = stringResource(R.string.reply_media_voice)
    val document = stringResource(R.string.reply_media_document)
    val attachment = stringResource(R.string.media_attachment)
    val deletedBody = stringResource(R.string.message_deleted)
    return remember(photo, video, voice, document, attachment, deletedBody) {
        MessageTextCopy(
            photo = photo,
            video = video,
            voice = voice,
            document = document,
            attachment = attachment,
            deletedBody = deletedBody,
        )
    }
}
