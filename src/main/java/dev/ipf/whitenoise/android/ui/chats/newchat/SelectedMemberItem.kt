/*
 * Draws one selected-member chip in a lazy list and removes that member when the chip is tapped.
 * It reads the candidate at the given index from items, resolves its display name and avatar
 * through the app state, and stacks a 56.dp avatar with a small close badge over a one-line name.
 * Tapping anywhere on the chip passes the candidate to onRemove.
 */
package dev.ipf.whitenoise.android.ui.chats.newchat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.RecipientSearch
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.Avatar
import dev.ipf.whitenoise.android.ui.theme.Dimens

@Composable
internal fun LazyItemScope.SelectedMemberItem(
    index: Int,
    items: List<Any?>,
    appState: WhiteNoiseAppState,
    onRemove: (RecipientSearch.Candidate) -> Unit,
) {
    // Every element reached through index must be a RecipientSearch.Candidate, or the cast throws
    // when the chip is composed.
    @Suppress("UNCHECKED_CAST")
    val candidate = items[index] as RecipientSearch.Candidate
    val displayName = appState.displayName(candidate.accountIdHex)
    val removeLabel = stringResource(R.string.remove_member)
    // Keyed on onRemove and candidate, the same lambda is kept across recompositions until either
    // one changes, so clickable gets a stable callback.
    val onChipActivated =
        remember(onRemove, candidate) {
            { onRemove(candidate) }
        }
    // A fixed 64.dp width keeps chips evenly spaced, and animateItem animates the chip's placement
    // when members are added or removed. The whole column is the button, and removeLabel is its
    // accessibility action label.
    Column(
        modifier =
            Modifier
                .width(64.dp)
                .animateItem()
                .clickable(
                    onClickLabel = removeLabel,
                    role = Role.Button,
                    onClick = onChipActivated,
                ),
        verticalArrangement = Arrangement.spacedBy(Dimens.spaceXs),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            Avatar(
                displayName = displayName,
                accountIdHex = candidate.accountIdHex,
                size = 56.dp,
                avatarUrl = appState.avatarUrl(candidate.accountIdHex),
            )
            // The 20.dp circular badge sits at the top end of the avatar box and marks the chip as
            // removable.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surfaceContainerHighest),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description because the parent's click label already announces
                // the remove action.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // A name wider than the 64.dp chip is cut to one line and ends with an ellipsis.
        Text(
            text = displayName,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
