/*
 * Sets message retention from the menu, the same way as updateMessageRetention.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

suspend fun updateMessageRetentionFromMenu(controller: ConversationController, secs: Long): Boolean =
    controller.updateMessageRetention(secs.toULong())
