/*
 * Transfers admin rights to the member named in a TransferAdmin confirmation; any other variant
 * makes the cast throw.
 */
package dev.ipf.whitenoise.android.ui.group

import dev.ipf.whitenoise.android.state.ConversationController

internal suspend fun transferAdminTo(controller: ConversationController, confirm: DetailsConfirm): Boolean {
    val groupConfirm = confirm as DetailsConfirm.TransferAdmin
    return controller.transferAdmin(groupConfirm.member)
}
