package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Owns the attachment bottom-sheet visibility for the conversation composer. */
class ComposerAttachmentSheetState {
    /**
     * Backed by Compose state, so reads during composition recompose when the sheet opens or
     * closes; only open and dismiss may write it.
     */
    var isOpen: Boolean by mutableStateOf(false)
        private set

    fun open() {
        isOpen = true
    }

    fun dismiss() {
        isOpen = false
    }
}
