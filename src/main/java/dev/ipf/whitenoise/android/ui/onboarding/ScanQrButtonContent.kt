/*
 * Lays out a QR scanner icon, a 10 dp gap and the scan label in a row. Because it is a RowScope
 * extension, it can only be called inside a row.
 */
package dev.ipf.whitenoise.android.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner

import dev.ipf.whitenoise.android.R

@Composable
internal fun RowScope.ScanQrButtonContent() {
    // The icon has no content description because the text beside it already names the action, so
    // screen readers do not read it twice.
    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
    Spacer(Modifier.width(10.dp))
    Text(
        stringResource(R.string.scan_qr_code),
        style = MaterialTheme.typography.titleMedium,
    )
}
