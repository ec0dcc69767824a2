/*
 * Draws the paste glyph as an icon labelled with the paste string resource, so screen readers
 * announce its action.
 */
package dev.ipf.whitenoise.android.ui.onboarding

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste

import dev.ipf.whitenoise.android.R

@Composable
internal fun PasteIcon() {
    Icon(
        imageVector = Icons.Default.ContentPaste,
        contentDescription = stringResource(R.string.paste),
    )
}
