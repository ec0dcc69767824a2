package dev.ipf.whitenoise.android.ui.conversation

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.conversation.share.SharedContact
import dev.ipf.whitenoise.android.ui.conversation.share.readSharedContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads a picked contact off the main thread and queues it on
 * [pendingContactShare]. A read failure or an empty contact shows a toast
 * instead.
 */
internal suspend fun pickContact(
    appState: WhiteNoiseAppState,
    context: Context,
    contactUri: Uri,
    pendingContactShare: MutableState<SharedContact?>
) {
    // Contact reading queries the content resolver, which can block, so it runs on the IO
    // dispatcher.
    val contact = withContext(Dispatchers.IO) {
        readSharedContact(context.contentResolver, contactUri)
    }
    // An empty contact has nothing to share.
    if (contact == null || contact.isEmpty()) {
        // A null result and an empty contact get the same toast, and nothing is queued.
        appState.present(R.string.contact_read_failed)
        return
    }
    // Assigning this state makes the contact pending, and it replaces any contact queued before.
    pendingContactShare.value = contact
}
