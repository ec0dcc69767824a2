/*
 * Suspending helper that moves the emoji pane height using a 250 ms FastOutSlowIn tween.
 */
package dev.ipf.whitenoise.android.ui.conversation.composer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Dp

/** Animates the emoji pane height to [target] unless it is already there. */
internal suspend fun Animatable<Dp, AnimationVector1D>.animateEmojiPaneHeight(target: Dp) {
    // Skipping animateTo when the value already equals the target returns at once and leaves any
    // running animation uncancelled.
    if (value != target) {
        animateTo(
            targetValue = target,
            animationSpec = tween(
                durationMillis = 250,
                easing = FastOutSlowInEasing,
            ),
        )
    }
}
