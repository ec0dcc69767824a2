// Stand-in for androidx.activity.compose.BackHandler (androidx.activity:activity-compose, Android-only).
// Each BackHandler in composition registers with the Context it runs in (LocalContext, i.e. the activity);
// a back press is handed to the innermost enabled one through dispatchComposeBack, which the activity
// calls from onBackPressed (falling back to the platform's default when nothing handled it).
@file:JvmName("StubBackHandlerKt")
package androidx.activity.compose

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.WeakHashMap

/** One registered handler; fields are refreshed on every composition so the newest lambda runs. */
private class BackEntry(var enabled: Boolean, var onBack: () -> Unit)

// Handlers per context, in the order they entered composition (last = innermost).
private val backEntries = WeakHashMap<Context, MutableList<BackEntry>>()

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val context = LocalContext.current
    val entry = remember { BackEntry(enabled, onBack) }
    SideEffect {
        entry.enabled = enabled
        entry.onBack = onBack
    }
    /**
     * Active in any lifecycle state, unlike androidx, where a BackHandler only acts while its
     * owner is started.
     */
    DisposableEffect(context, entry) {
        val entries = backEntries.getOrPut(context) { mutableListOf() }
        entries += entry
        onDispose { entries -= entry }
    }
}

/**
 * Runs the most recently composed enabled BackHandler of this context.
 * Returns false when no handler took the back press.
 */
fun Context.dispatchComposeBack(): Boolean {
    val entry = backEntries[this]?.lastOrNull { it.enabled } ?: return false
    entry.onBack()
    return true
}
