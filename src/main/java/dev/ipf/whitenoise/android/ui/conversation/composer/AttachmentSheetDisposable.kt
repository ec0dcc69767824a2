/*
 * Ties the composer attachment sheet to a Compose effect's lifetime, so disposing the effect
 * closes the sheet.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.runtime.DisposableEffectResult

internal class AttachmentSheetDisposable(
    private val attachmentSheetState: ComposerAttachmentSheetState,
) : DisposableEffectResult {
    override fun dispose() {
        attachmentSheetState.dismiss()
    }
}
