package dev.ipf.whitenoise.android.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

/**
 * Holds the latest layout result and coordinates of a markdown body for per-link hit testing.
 */
internal class MarkdownTextLayoutTracker {
    /**
     * Both stay null until the first layout pass, so callers must null-check before hit testing.
     */
    var layoutResult: TextLayoutResult? = null
    var coordinates: LayoutCoordinates? = null
}
