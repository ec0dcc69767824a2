// Stand-in for the Android-only constructor form of androidx.compose.ui.window.PopupProperties that takes
// securePolicy / excludeFromSystemGesture. Desktop popups have no window flag nor system gesture
// area, so those two are accepted and the rest is passed to the desktop PopupProperties.
// excludeFromSystemGesture has no default here so that calls without it keep resolving to the desktop constructor.
@file:JvmName("StubAndroidPopupPropertiesKt")
package androidx.compose.ui.window

@Suppress("UNUSED_PARAMETER")
fun PopupProperties(
    focusable: Boolean = false,
    dismissOnBackPress: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    securePolicy: SecureFlagPolicy = SecureFlagPolicy.Inherit,
    excludeFromSystemGesture: Boolean,
    clippingEnabled: Boolean = true,
): PopupProperties =
    PopupProperties(
        focusable = focusable,
        dismissOnBackPress = dismissOnBackPress,
        dismissOnClickOutside = dismissOnClickOutside,
        clippingEnabled = clippingEnabled,
    )
