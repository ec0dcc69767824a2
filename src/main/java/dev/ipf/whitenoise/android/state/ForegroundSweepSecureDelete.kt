package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.SecureDeleteExpiredResultFfi

/** Foreground disappearing-message sweep: secure-deletes expired content in the controller's group. */
suspend fun Marmot.sweepSecureDelete(
    account: String,
    controller: ConversationController,
): SecureDeleteExpiredResultFfi = secureDeleteExpired(account, controller.group.groupIdHex)
