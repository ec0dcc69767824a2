// Stand-in for the Android-only androidx.compose.ui.platform.LocalContext (not in Compose desktop).
@file:JvmName("StubLocalContextKt")
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
