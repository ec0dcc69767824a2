/*
 * Supplies the settings screen's Compose slot content as stored composable lambdas: the top bar
 * title and back icon, the support row's title and one-line subtitle, a staging badge, and a
 * footer item for a lazy list. The screen passes these values straight into slot parameters. The
 * footer reads string and boolean resources during composition and reuses the badge lambda inside
 * a pill-shaped surface.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.ui.theme.PillShape

object SettingsScreenContent {

    // Top bar title
    internal val topBarTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.settings))
    }

    // Top bar navigation icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_to_chats),
        )
    }

    internal val supportTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.support_the_project))
    }

    /**
     * Clipped to a single line with an ellipsis, so a long translation cannot make the support row
     * taller.
     */
    internal val supportSubtitle: @Composable () -> Unit = {
        Text(
            stringResource(R.string.support_the_project_subtitle),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    // Staging badge content
    internal val stagingBadge: @Composable () -> Unit = {
        Text(
            stringResource(R.string.settings_staging_badge),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // Version footer at the end of the settings list
    internal val versionFooter: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The version text is a fixed literal substituted into the label's format argument, so
            // it changes only when this code changes.
            Text(
                stringResource(R.string.settings_version_label, "2026.7.6-dev-pr1508-debug"),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
            // The second line uses its own label resource with another fixed literal, and is
            // styled the same as the version line above it.
            Text(
                stringResource(R.string.settings_mdk_version_label, "b9ac1146"),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
            // Read from a boolean resource, so the badge appears only when that resource is true;
            // no state in this object toggles it.
            if (booleanResource(R.bool.staging_build)) {
                // Wraps the same stagingBadge lambda, whose horizontal padding sets the pill's
                // width around its text.
                Surface(
                    shape = PillShape,
                    color = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    content = stagingBadge,
                )
            }
        }
    }
}
