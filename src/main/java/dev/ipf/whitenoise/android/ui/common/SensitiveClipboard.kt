package dev.ipf.whitenoise.android.ui.common

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build

/**
 * Empties the system clipboard after a secret (an nsec) pasted from it has been used, so it does
 * not linger for other apps to read.
 */
fun clearSensitiveClipboard(context: Context) {
    val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        clipboard.clearPrimaryClip()
    } else {
        // Before API 28 a clip cannot be removed, only replaced: an empty one takes its place.
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
    }
}
