package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.Density

import dev.ipf.whitenoise.android.ui.conversation.composer.shouldClearFocusOnResume

/**
 * Keep focus/keyboard on resume, and only bottom-settle the timeline when the initial timeline is
 * anchored and the user is near the newest message.
 */
internal suspend fun settleAndScrollToBottom(
    restoreFocus: Boolean,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    nearBottom: Boolean,
    imeInsets: WindowInsets,
    density: Density,
    composerFocus: FocusRequester,
    searchOpen: MutableState<Boolean>,
    initialTimelineAnchored: MutableState<Boolean>,
    listState: LazyListState,
) {
    // Restore composer focus and keyboard, or clear focus when resuming without it.
    if (restoreFocus) {
        // Requesting focus can throw if the requester is not yet attached, which must not abort
        // the resume path.
        runCatching { composerFocus.requestFocus() }
        keyboardController?.show()
    } else if (
        shouldClearFocusOnResume(
            restoringComposerFocus = restoreFocus,
            searchOpen = searchOpen.value,
        )
    ) {
        // Forced clear drops focus even when a child would refuse to give it up.
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }
    // Skipping here leaves the user's scroll position alone when reading history or before
    // anchoring.
    if (!initialTimelineAnchored.value || !nearBottom) return
    // Wait (at most 24 frames) until the IME bottom inset has held steady for two frames, then
    // keep pinning the newest item for a further 24 frames.
    var previousBottomInset = -1
    var stableFrames = 0
    var settleFrame = 0
    // Stops after two unchanged readings or 24 frames, whichever comes first; the initial -1
    // ensures the first reading never counts as stable.
    while (settleFrame < 24 && stableFrames < 2) {
        withFrameNanos {}
        val bottomInset = imeInsets.getBottom(density)
        if (bottomInset == previousBottomInset) {
            stableFrames += 1
        } else {
            previousBottomInset = bottomInset
            stableFrames = 0
        }
        settleFrame++
    }
    if (!nearBottom) return
    repeat(24) {
        withFrameNanos {}
        // Coercing to 0 keeps an empty list from asking for index -1.
        val lastIndex = (listState.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
        // Scroll failures are ignored so one bad frame does not stop the remaining pins.
        runCatching { listState.scrollToItem(lastIndex) }
    }
}
