/*
 * Draws the QR scanner glyph alone, labelled with the scan string so screen readers can name it
 * when no text sits beside it.
 */
package dev.ipf.whitenoise.android.ui.onboarding

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner

import dev.ipf.whitenoise.android.R

@Composable
internal fun ScanQrIcon() {
    Icon(
        imageVector = Icons.Default.QrCodeScanner,
        contentDescription = stringResource(R.string.scan_qr_code),
    )
}
