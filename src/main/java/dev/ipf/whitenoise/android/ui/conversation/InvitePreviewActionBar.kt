/*
 * Renders the bar that shows a pending-invite notice above a decline button and a join button of
 * equal width. The caller owns the in-flight flag and the two callbacks, which are passed straight
 * to the buttons. While the flag is true both buttons are disabled and the join button shows a
 * small spinner in place of its label, so a second tap cannot start another join or decline.
 */
package dev.ipf.whitenoise.android.ui.conversation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R

/**
 * Takes the composer's place while the chat is an invite: decline or join. Both are disabled
 * while one of them runs.
 */
@Composable
fun InvitePreviewActionBar(
    inFlight: Boolean,
    onJoin: () -> Unit,
    onDecline: () -> Unit,
) {
    Surface(tonalElevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
        // The navigation-bar inset is applied before the 16dp padding, so the content clears the
        // system bar and then keeps its own margin.
        Column(
            modifier = Modifier.navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = stringResource(R.string.invite_pending),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both buttons take weight 1f, so they split the row's width evenly whatever their
                // labels' lengths.
                OutlinedButton(onClick = onDecline, enabled = !inFlight, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.decline))
                }
                Button(onClick = onJoin, enabled = !inFlight, modifier = Modifier.weight(1f)) {
                    // The spinner replaces only the join label; the decline button keeps its text
                    // and is merely disabled.
                    if (inFlight) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.join_group))
                    }
                }
            }
        }
    }
}
