/*
 * Defines one reusable composable lambda on a singleton object, so callers can pass the same
 * spinner as a slot argument instead of declaring their own.
 */
package dev.ipf.whitenoise.android.ui.conversation.media

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared composable content for the image bubbles: a white loading spinner centered in a box.
 */
object MediaImageBubblesContent {
    /**
     * Stored as a lambda value rather than a function so it can be handed directly to a composable
     * slot parameter.
     */
    internal val loadingSpinner: @Composable () -> Unit = {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center,
        ) {
            // The Box has no size of its own, so it wraps the 24 dp indicator, and centering only
            // takes effect when a parent forces the box larger.
            CircularProgressIndicator(
                modifier = Modifier.size(size = 24.dp),
                color = Color.White,
                strokeWidth = 2.5.dp,
            )
        }
    }
}
