package dev.ipf.whitenoise.android.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.platform.createInputConnection

/**
 * Applies secure IME hints to platform text input. When enabled, the request is wrapped so
 * that [applyNoPersonalizedLearning] is applied to the `EditorInfo` in the
 * `createInputConnection` callback, and the wrapped request is passed on to the next session.
 * When disabled, the original request is forwarded unchanged.
 */
@OptIn(ExperimentalComposeUiApi::class)
class IncognitoKeyboardInterceptor(
    private val enabled: Boolean,
) : PlatformTextInputInterceptor {
    /**
     * Returns Nothing because startInputMethod never returns normally, so when disabled the first
     * call ends here and the wrapped request below is never built.
     */
    override suspend fun interceptStartInputMethod(
        request: PlatformTextInputMethodRequest,
        nextHandler: PlatformTextInputSession,
    ): Nothing {
        // When disabled, forward the original request without any extra hints.
        if (!enabled) nextHandler.startInputMethod(request)
        // The wrapper builds the connection first, then adds the flag to the same EditorInfo
        // before it reaches the IME.
        val wrappedRequest = PlatformTextInputMethodRequest { editorInfo ->
            request.createInputConnection(editorInfo).also {
                // The flag is ORed in after the inner request has set imeOptions, so the inner
                // request's own value cannot overwrite it.
                editorInfo.applyNoPersonalizedLearning()
            }
        }
        nextHandler.startInputMethod(wrappedRequest)
    }

}
