/*
 * Shows the given content in a popup placed by the position provider while expanded is true, with
 * a full-screen popup behind it that turns any tap into a dismiss request. Both popups share
 * non-focusable properties, and back presses are routed to the same dismiss callback through the
 * activity's back dispatcher.
 */
package dev.ipf.whitenoise.android.ui.design

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

/**
 * The popups stay non-focusable so focus remains in the window underneath, and outside taps are
 * caught by the backing layer rather than by the window flag.
 */
private val keyboardSafePopupProperties = PopupProperties(
    focusable = false,
    dismissOnClickOutside = false,
    excludeFromSystemGesture = false,
)

@Composable
fun KeyboardSafePopup(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    popupPositionProvider: PopupPositionProvider,
    content: @Composable () -> Unit,
) {
    Box {
        if (expanded) {
            // A non-focusable popup gets no back key events, so dismissal on back is handled here
            // instead.
            BackHandler(enabled = true, onBack = onDismissRequest)
            // Full-screen layer behind the content that dismisses on any tap.
            Popup(
                onDismissRequest = onDismissRequest,
                properties = keyboardSafePopupProperties,
            ) {
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .pointerInput(Unit) { detectTapGestures(onTap = { onDismissRequest() }) },
                )
            }
            // It is created after the backing layer, so it is expected to sit above it and take
            // taps on its own content.
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = onDismissRequest,
                properties = keyboardSafePopupProperties,
                content = content,
            )
        }
    }
}
