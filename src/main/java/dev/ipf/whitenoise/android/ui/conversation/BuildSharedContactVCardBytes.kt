package dev.ipf.whitenoise.android.ui.conversation

import dev.ipf.whitenoise.android.ui.conversation.share.SharedContact
import dev.ipf.whitenoise.android.ui.conversation.share.buildVCard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Serializes [contact] to a UTF-8 encoded vCard byte array off the
 * main thread.
 */
internal suspend fun buildSharedContactVCardBytes(contact: SharedContact): ByteArray =
    withContext(Dispatchers.IO) {
        // Encoding as UTF-8 keeps non-ASCII names intact, and the bytes are what gets attached.
        val vCard = buildVCard(contact).toByteArray(Charsets.UTF_8)
        vCard
    }
