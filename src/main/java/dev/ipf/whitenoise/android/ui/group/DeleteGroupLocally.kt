/*
 * Deletes the group locally through the controller and reports success.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

suspend fun deleteGroupLocally(controller: ConversationController): Boolean =
    controller.deleteGroupLocal()
