package dev.ipf.whitenoise.android.ui.conversation.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.IdentityFormatter
import dev.ipf.whitenoise.android.ui.theme.Radii

@Composable
private fun ShareCard(content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(Radii.lg),
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.widthIn(min = 200.dp, max = 300.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            content()
        }
    }
}

/** A shared location: the coordinates and a button that opens them in a maps app. */
@Composable
fun LocationMessageBubble(
    location: SharedLocation,
    onShareToTagstr: () -> Unit,
) {
    ShareCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.LocationOn, contentDescription = null, modifier = Modifier.size(24.dp))
            Text(
                text = "${location.latitude.formatCoordinate()}, ${location.longitude.formatCoordinate()}",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        TextButton(onClick = onShareToTagstr) {
            Text(stringResource(R.string.location_open_in_maps))
        }
    }
}

/** A shared contact card: the name, then each phone number and e-mail address with its label. */
@Composable
fun ContactMessageBubble(contact: SharedContact) {
    ShareCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(24.dp))
            Text(text = contact.name, fontWeight = FontWeight.SemiBold)
        }
        contact.phones.forEach { phone ->
            Text("${stringResource(R.string.contact_field_phone)}: $phone", style = MaterialTheme.typography.bodySmall)
        }
        contact.emails.forEach { email ->
            Text("${stringResource(R.string.contact_field_email)}: $email", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A shared user: the shortened npub and a button that opens the profile. */
@Composable
fun UserMessageBubble(
    user: SharedUser,
    onOpenInTagstr: () -> Unit,
) {
    ShareCard {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Icon(Icons.Filled.Person, contentDescription = null, modifier = Modifier.size(24.dp))
            Text(text = IdentityFormatter.short(user.npub), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        TextButton(onClick = onOpenInTagstr) {
            Text(stringResource(R.string.share_user_view))
        }
    }
}
