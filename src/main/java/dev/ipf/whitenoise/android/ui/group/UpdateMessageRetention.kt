/*
 * Sets the group's message retention, given in seconds and passed on unsigned.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

suspend fun updateMessageRetention(controller: ConversationController, secs: Long): Boolean =
    controller.updateMessageRetention(secs.toULong())
