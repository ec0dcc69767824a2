/*
 * Renders the login label as semibold medium title text. Because it is a RowScope extension, it
 * can only be called inside a row, such as a button's content slot.
 */
package dev.ipf.whitenoise.android.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import dev.ipf.whitenoise.android.R

@Composable
internal fun RowScope.OnboardingLoginLabel() {
    Text(
        text = stringResource(R.string.onboarding_login),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}
