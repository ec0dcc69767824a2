package dev.ipf.whitenoise.android.ui.common

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import java.util.WeakHashMap

// The requests currently asking each activity's window to be secure. Several screens may ask at
// once (the chat list and a profile sheet over it), so the flag stays while any of them does.
private val secureRequests = WeakHashMap<Activity, MutableSet<Any>>()

/**
 * Keeps the window's FLAG_SECURE (no screenshots, blank in recents) set while [secure] is true
 * and this is composed. The flag is cleared once no composed caller asks for it any more, so
 * screens that do not ask stay capturable.
 */
@Composable
fun WindowSecureFlag(secure: Boolean) {
    val activity = LocalContext.current.findActivity() ?: return
    DisposableEffect(activity, secure) {
        val request = Any()
        if (secure) secureRequests.getOrPut(activity) { HashSet() }.add(request)
        applySecureFlag(activity)
        onDispose {
            secureRequests[activity]?.remove(request)
            applySecureFlag(activity)
        }
    }
}

private fun applySecureFlag(activity: Activity) {
    if (secureRequests[activity].isNullOrEmpty()) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    } else {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
}

/** The activity behind a (possibly wrapped) context, or null outside an activity. */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}
