/*
 * Draws the close glyph as an icon labelled with the clear string resource, so screen readers
 * announce what it does.
 */
package dev.ipf.whitenoise.android.ui.onboarding

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close

import dev.ipf.whitenoise.android.R

@Composable
internal fun ClearIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.clear),
    )
}
