/*
 * DisposableEffect result for one markdown body that, on dispose, passes nulls under its key to
 * each reporter; the link reporter also receives the text.
 */
package dev.ipf.whitenoise.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.text.AnnotatedString

internal class MarkdownBodyTextDisposableEffect(
    private val reporter: BubbleImageReporter?,
    private val key: String,
    private val linkReporter: MarkdownLinkTextReporter?,
    private val text: AnnotatedString,
) : DisposableEffectResult {
    override fun dispose() {
        // Either reporter may be null, so each call is skipped on its own.
        reporter?.invoke(key, null, null)
        linkReporter?.invoke(key, text, null, null)
    }
}
