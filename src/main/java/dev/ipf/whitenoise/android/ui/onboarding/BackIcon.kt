/*
 * Draws the back arrow with a spoken label. The auto-mirrored vector flips in right-to-left
 * layouts, so it keeps pointing toward the start edge.
 */
package dev.ipf.whitenoise.android.ui.onboarding

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack

import dev.ipf.whitenoise.android.R

@Composable
internal fun BackIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
    )
}
