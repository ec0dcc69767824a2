// Plays the role of androidx.activity.compose.setContent (androidx.activity:activity-compose, Android-only):
// hosts the composable in a Compose-desktop ImageComposeScene that is kept for the activity (rendered off-screen).
@file:JvmName("StubSetContentKt")
package androidx.activity.compose

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import java.util.WeakHashMap

private val scenes = WeakHashMap<Activity, ImageComposeScene>()

/** The scene hosting this activity's content, or null if setContent was not called. */
val Activity.composeScene: ImageComposeScene? get() = scenes[this]

fun Activity.setContent(content: @Composable () -> Unit) {
    scenes.remove(this)?.close()
    val dm = resources.displayMetrics
    val scene = ImageComposeScene(dm.widthPixels, dm.heightPixels, Density(dm.density, resources.configuration.fontScale)) {
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
    scenes[this] = scene
    registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(a: Activity) { if (a === this@setContent) scenes.remove(a)?.close() }
        override fun onActivityCreated(a: Activity, b: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
    })
}
