/*
 * Renders a scrollable donation page: a subtitle, then one card per donation method, each built by
 * DonationMethod from three string resources for the method title, the address label and the
 * address itself. The address string drives the whole card: it is encoded as a QR code, printed as
 * text and copied by the button, and a blank one drops the card.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.common.SectionCard
import dev.ipf.whitenoise.android.ui.qr.QrCodeImage

/** Ways to support the project: a Lightning address and a Bitcoin silent payment address, each as a QR code. */
@Composable
internal fun DonateScreen(onBack: () -> Unit) {
    // The scaffold's modifier goes on the Column, which adds vertical scrolling so both cards stay
    // reachable on small screens.
    SettingsDetailScaffold(R.string.support_the_project, onBack) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState())) {
            Text(
                stringResource(R.string.support_the_project_subtitle),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Lightning comes first, then Bitcoin; each call reads its own address resource, so
            // either card can be absent without affecting the other.
            DonationMethod(R.string.donate_method_lightning, R.string.donate_lightning_address, R.string.donate_lightning_value)
            DonationMethod(R.string.donate_method_bitcoin, R.string.donate_bitcoin_silent_payment, R.string.donate_bitcoin_silent_payment_value)
        }
    }
}

/**
 * One card per method; all three parameters are string resource ids, and only the value resource
 * decides whether the card is drawn.
 */
@Composable
private fun DonationMethod(@StringRes methodRes: Int, @StringRes labelRes: Int, @StringRes valueRes: Int) {
    // Read here during composition, because a CompositionLocal can't be read inside the onClick
    // lambda.
    val clipboard = LocalClipboardManager.current
    val value = stringResource(valueRes)
    // A method whose address this build doesn't carry is left out (a QR code needs content).
    if (value.isBlank()) return
    SectionCard(title = stringResource(methodRes)) {
        QrCodeImage(content = value, contentDescription = stringResource(R.string.donate_qr_code_content_description))
        Text(stringResource(labelRes), style = MaterialTheme.typography.labelMedium)
        Text(value, style = MaterialTheme.typography.bodySmall)
        // Copies the raw address, the same string the QR code encodes and the text above shows.
        OutlinedButton(onClick = { clipboard.setText(AnnotatedString(value)) }) {
            Text(stringResource(R.string.copy))
        }
    }
}
