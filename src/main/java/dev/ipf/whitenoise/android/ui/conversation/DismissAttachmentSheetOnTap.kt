/*
 * Dismisses the composer attachment sheet on each tap in this pointer input region;
 * detectTapGestures suspends, so it keeps listening until its coroutine is cancelled.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import dev.ipf.whitenoise.android.ui.conversation.composer.ComposerAttachmentSheetState

internal suspend fun PointerInputScope.dismissAttachmentSheetOnTap(
    composerAttachmentSheet: ComposerAttachmentSheetState,
) {
    detectTapGestures(
        onTap = {
            composerAttachmentSheet.dismiss()
        },
    )
}
