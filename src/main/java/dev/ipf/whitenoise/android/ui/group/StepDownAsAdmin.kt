/*
 * Hands stepping down as admin to the controller and returns its success flag.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun stepDownAsAdmin(controller: ConversationController): Boolean = controller.stepDownAsAdmin()
