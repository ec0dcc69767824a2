package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue

/** Text field value plus transient pre-edit baseline for the conversation composer. */
class ComposerTextState(
    initial: TextFieldValue,
) {
    val valueState: MutableState<TextFieldValue> = mutableStateOf(initial)
    /**
     * Null when no edit is in progress; otherwise holds the text to return to.
     */
    val preEditState: MutableState<TextFieldValue?> = mutableStateOf(null)
}
