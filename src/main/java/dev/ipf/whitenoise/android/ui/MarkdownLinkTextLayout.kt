package dev.ipf.whitenoise.android.ui

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

/**
 * Laid-out text of a markdown body together with its coordinates, used for link hit testing.
 */
data class MarkdownLinkTextLayout(
    val text: AnnotatedString,
    val layoutResult: TextLayoutResult,
    val coordinates: LayoutCoordinates,
)
