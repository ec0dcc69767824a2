// Stand-in for androidx.activity.ComponentActivity (androidx.activity:activity, Android-only): an Activity that is a
// LifecycleOwner, its LifecycleRegistry (from the lifecycle artifact Compose desktop brings) moved by the activity's
// own callbacks: up after onCreate/onStart/onResume, down before onPause/onStop/onDestroy. A back press goes to the
// Compose BackHandlers first (dispatchComposeBack), and only when no enabled one took it to the platform's default.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.dispatchComposeBack
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * Unlike androidx ComponentActivity, only a LifecycleOwner here: no ViewModelStore, saved-state
 * registry or OnBackPressedDispatcher.
 */
open class ComponentActivity : Activity(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        if (!dispatchComposeBack()) super.onBackPressed()
    }

    override fun onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
