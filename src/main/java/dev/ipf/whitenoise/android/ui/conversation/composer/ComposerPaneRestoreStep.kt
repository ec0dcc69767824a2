package dev.ipf.whitenoise.android.ui.conversation.composer

/** Steps for handing the composer back from the emoji pane to the keyboard. */
internal enum class ComposerPaneRestoreStep {
    /**
     * Steps run in declared order.
     */
    HOLD,
    MATCH_PANE_TO_KEYBOARD,
    SWAP_TO_KEYBOARD,
}
