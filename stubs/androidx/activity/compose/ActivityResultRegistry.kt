// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult / ManagedActivityResultLauncher
// (androidx.activity:activity-compose, Android-only). Requests go through a headless platform Fragment
// added to the activity, so results come back through the platform's own result dispatch
// (Activity.dispatchActivityResult -> Fragment.onActivityResult) without help from the activity.
@file:JvmName("StubActivityResultRegistryKt")
@file:Suppress("DEPRECATION")
package androidx.activity.compose

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.atomic.AtomicInteger

// Request codes shared by all launchers of the process (kept in 16 bits like the real registry).
private val nextRequestCode = AtomicInteger(1)

/** The activity a (possibly wrapped) context belongs to, or null. */
internal fun Context.findActivity(): Activity? {
    var c: Context? = this
    while (c != null) {
        if (c is Activity) return c
        c = (c as? ContextWrapper)?.baseContext
    }
    return null
}

/**
 * Headless fragment that starts the requests and receives their results.
 * Public with a no-argument constructor so the platform can re-create it.
 */
class ActivityResultHostFragment : Fragment() {
    // Result handlers by request code, removed once their result arrived.
    internal val pending = HashMap<Int, (Int, Intent?) -> Unit>()

    /**
     * A re-created fragment starts with no handlers, so earlier results are dropped; androidx
     * keeps pending requests across re-creation.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pending.remove(requestCode)?.invoke(resultCode, data)
    }

    internal companion object {
        private const val TAG = "androidx.activity.compose.ActivityResultHostFragment"

        fun find(activity: Activity): ActivityResultHostFragment? =
            activity.fragmentManager.findFragmentByTag(TAG) as? ActivityResultHostFragment

        fun of(activity: Activity): ActivityResultHostFragment =
            find(activity) ?: ActivityResultHostFragment().also {
                activity.fragmentManager.beginTransaction().add(it, TAG).commitNowAllowingStateLoss()
            }
    }
}

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val context: Context,
    private val currentContract: State<ActivityResultContract<I, O>>,
    private val currentOnResult: State<(O) -> Unit>,
) : ActivityResultLauncher<I>() {
    private val requestCode = nextRequestCode.getAndIncrement() and 0xFFFF

    val contract: ActivityResultContract<I, O> get() = currentContract.value

    override fun launch(input: I) {
        val contract = currentContract.value
        // Known at once (e.g. permission already granted): answer without starting anything.
        contract.getSynchronousResult(context, input)?.let {
            currentOnResult.value(it.value)
            return
        }
        val activity = checkNotNull(context.findActivity()) { "launch needs an Activity context, got $context" }
        val host = ActivityResultHostFragment.of(activity)
        val intent = contract.createIntent(context, input)
        host.pending[requestCode] = { resultCode, data -> currentOnResult.value(contract.parseResult(resultCode, data)) }
        host.startActivityForResult(intent, requestCode)
    }

    override fun unregister() {
        context.findActivity()?.let { ActivityResultHostFragment.find(it) }?.pending?.remove(requestCode)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    // The newest contract and callback are used, so recomposition does not drop a pending result.
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(context) { ManagedActivityResultLauncher(context, currentContract, currentOnResult) }
    DisposableEffect(launcher) {
        onDispose { launcher.unregister() }
    }
    return launcher
}
