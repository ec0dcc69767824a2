/*
 * Callback taking an npub that forwards it, with the archived-view flag and visible list, to
 * presentProfileFromVisibleList.
 */
package dev.ipf.whitenoise.android.ui.chats

import dev.ipf.whitenoise.android.state.ChatListItem

internal class PresentProfileAction(
    private val showArchived: Boolean,
    private val visibleItems: List<ChatListItem>,
    private val onPresentProfile: (String, String) -> Unit,
) : (String) -> Unit {
    override fun invoke(npub: String) {
        presentProfileFromVisibleList(showArchived, visibleItems, onPresentProfile, npub)
    }
}
