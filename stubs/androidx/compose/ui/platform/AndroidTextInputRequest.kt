// Stand-in for the Android-only parts of androidx.compose.ui.platform.PlatformTextInputMethodRequest:
// the SAM-style constructor from an (EditorInfo) -> InputConnection factory, and createInputConnection.
// On Android a request makes the IME connection for an EditorInfo; on desktop a request carries the
// editor state itself. A request made from a factory therefore serves the desktop members from the
// request its factory wraps: the factory runs once on a fresh EditorInfo (which keeps the options the
// factory chain set), and createInputConnection on a desktop request reports that request as the wrapped one.
@file:JvmName("StubAndroidTextInputRequestKt")
@file:OptIn(ExperimentalComposeUiApi::class)
package androidx.compose.ui.platform

import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import androidx.compose.ui.ExperimentalComposeUiApi

// The desktop request reached by the factory currently being run on this thread.
private val reachedRequest = ThreadLocal<PlatformTextInputMethodRequest?>()

fun PlatformTextInputMethodRequest(
    createInputConnection: (EditorInfo) -> InputConnection,
): PlatformTextInputMethodRequest = EditorInfoRequest(createInputConnection)

/** Runs the request's factory (Android form); for a desktop request, records it as the one being wrapped. */
fun PlatformTextInputMethodRequest.createInputConnection(outAttrs: EditorInfo): InputConnection {
    if (this is EditorInfoRequest) return factory(outAttrs)
    reachedRequest.set(this)
    // Desktop has no IME connection; an empty wrapper stands for it.
    return InputConnectionWrapper(null, false)
}

private class EditorInfoRequest(val factory: (EditorInfo) -> InputConnection) : PlatformTextInputMethodRequest {
    /** The EditorInfo as the factory chain left it (e.g. imeOptions flags). */
    val editorInfo = EditorInfo()

    /**
     * Here the factory runs once, on the first member read, and its InputConnection is dropped; on
     * Android it runs for each IME connection.
     */
    val wrapped: PlatformTextInputMethodRequest by lazy {
        val outer = reachedRequest.get()
        reachedRequest.set(null)
        try {
            factory(editorInfo)
            checkNotNull(reachedRequest.get()) { "the request factory reached no platform request" }
        } finally {
            reachedRequest.set(outer)
        }
    }

    override val value get() = wrapped.value
    override val state get() = wrapped.state
    override val imeOptions get() = wrapped.imeOptions
    override val onEditCommand get() = wrapped.onEditCommand
    override val onImeAction get() = wrapped.onImeAction
    override val textLayoutResult get() = wrapped.textLayoutResult
    override val focusedRectInRoot get() = wrapped.focusedRectInRoot
    override val textFieldRectInRoot get() = wrapped.textFieldRectInRoot
    override val textClippingRectInRoot get() = wrapped.textClippingRectInRoot
    override val unclippedTextOffsetInRoot get() = wrapped.unclippedTextOffsetInRoot
    override val editText get() = wrapped.editText
}
