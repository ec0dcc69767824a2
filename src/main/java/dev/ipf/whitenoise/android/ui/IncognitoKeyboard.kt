package dev.ipf.whitenoise.android.ui

import android.view.inputmethod.EditorInfo
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.InterceptPlatformTextInput

/**
 * Toggle "incognito keyboard" (IME that doesn't learn our history) by setting
 * `IME_FLAG_NO_PERSONALIZED_LEARNING`. Keyboards can ignore this hint, so
 * [applyNoPersonalizedLearning] is best-effort. [IncognitoKeyboardScope] applies it to the
 * whole Compose scope through the text-input interceptor.
 */
internal fun EditorInfo.applyNoPersonalizedLearning() {
    // Bitwise OR keeps any action and flags already set, and applying it twice changes nothing.
    imeOptions = imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun IncognitoKeyboardScope(enabled: Boolean, content: @Composable () -> Unit) {
    // Keyed on enabled so a new interceptor is built only when the toggle flips; otherwise
    // recomposition reuses it.
    val interceptor = remember(enabled) { IncognitoKeyboardInterceptor(enabled) }
    // Applies to every text field inside content, not only a single field.
    InterceptPlatformTextInput(interceptor, content)
}
