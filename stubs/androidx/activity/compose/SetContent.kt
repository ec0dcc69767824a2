// Plays the role of androidx.activity.compose.setContent (androidx.activity:activity-compose, Android-only):
// hosts the composable in a Compose-desktop ImageComposeScene that is kept for the activity (rendered off-screen),
// with the activity as its LocalLifecycleOwner. Its effects run on the main thread, as Android's composition does.
// The scene's own clipboard is the desktop (AWT) one; here the content gets Android's clipboard instead, as on a device.
@file:JvmName("StubSetContentKt")
package androidx.activity.compose

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.util.WeakHashMap

private val scenes = WeakHashMap<Activity, ImageComposeScene>()

/** The scene hosting this activity's content, or null if setContent was not called. */
val Activity.composeScene: ImageComposeScene? get() = scenes[this]

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    // A second call closes the earlier scene and its composition; androidx setContent reuses the
    // activity's existing ComposeView.
    scenes.remove(this)?.close()
    val dm = resources.displayMetrics
    val scene = ImageComposeScene(dm.widthPixels, dm.heightPixels, Density(dm.density, resources.configuration.fontScale), Dispatchers.Main.immediate) {
        val clipboard = remember { AndroidTextClipboard(this) }
        CompositionLocalProvider(LocalContext provides this, LocalLifecycleOwner provides this, LocalClipboardManager provides clipboard, LocalClipboard provides clipboard.entries) {
            content()
        }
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

/**
 * Android's clipboard (android.content.ClipboardManager) in the shape of Compose's two clipboard APIs, for plain text:
 * the foundation's selection copies hand over AWT transferables, which are read as strings.
 */
@OptIn(ExperimentalComposeUiApi::class)
private class AndroidTextClipboard(context: Context) : ClipboardManager {
    private val system = context.getSystemService(android.content.ClipboardManager::class.java)!!

    override fun setText(annotatedString: AnnotatedString) {
        system.setPrimaryClip(ClipData.newPlainText("", annotatedString.text))
    }

    override fun getText(): AnnotatedString? =
        system.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.let { AnnotatedString(it.toString()) }

    /** The same clipboard as clip entries. */
    val entries = object : Clipboard {
        override suspend fun getClipEntry(): ClipEntry? = getText()?.let { ClipEntry(StringSelection(it.text)) }

        override suspend fun setClipEntry(clipEntry: ClipEntry?) {
            val transferable = clipEntry?.nativeClipEntry as? Transferable
            val text = transferable?.takeIf { it.isDataFlavorSupported(DataFlavor.stringFlavor) }?.getTransferData(DataFlavor.stringFlavor) as? String
            if (text == null) system.clearPrimaryClip() else setText(AnnotatedString(text))
        }
    }
}
