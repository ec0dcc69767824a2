/*
 * Lists the active account's key packages with a refresh button in the header and a delete button
 * on each entry. A reload counter drives loading: a LaunchedEffect keyed on it stores
 * appState.loadKeyPackages() into packages, and both refresh and a successful delete increment it.
 * Deletion passes through confirmDelete: tapping delete stores the package, which opens a
 * ConfirmDialog, and confirming clears it and calls deleteKeyPackage in a coroutine.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.marmotkit.AccountKeyPackageFfi
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.core.IdentityFormatter
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.ConfirmDialog
import kotlinx.coroutines.launch

/** The active account's published key packages; each can be deleted after a confirmation. */
@Composable
internal fun KeyPackagesScreen(appState: WhiteNoiseAppState, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // null means not loaded yet, while an empty list means loaded with none; only the second case
    // shows the 'none' row.
    var packages by remember { mutableStateOf<List<AccountKeyPackageFfi>?>(null) }
    // Its value is never read for anything else; each increment changes the effect key, which
    // cancels a load still running and starts a new one.
    var reload by remember { mutableIntStateOf(0) }
    var confirmDelete by remember { mutableStateOf<AccountKeyPackageFfi?>(null) }
    LaunchedEffect(reload) {
        packages = appState.loadKeyPackages()
    }
    SettingsDetailScaffold(R.string.key_packages, onBack) { modifier ->
        LazyColumn(modifier) {
            item {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.key_packages)) },
                    supportingContent = { Text(stringResource(R.string.key_package_publishing_help)) },
                    trailingContent = {
                        IconButton(onClick = { reload++ }) {
                            Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.refresh))
                        }
                    },
                )
            }
            // Copied to a local so the checks and the items call see one value; a delegated var
            // can't be smart-cast.
            val loaded = packages
            if (loaded != null && loaded.isEmpty()) {
                item { Text(stringResource(R.string.none), modifier = Modifier.padding(16.dp)) }
            }
            // While packages is null, orEmpty yields no rows, so only the header is shown.
            items(loaded.orEmpty()) { keyPackage ->
                ListItem(
                    headlineContent = { Text(stringResource(R.string.key_package) + " " + IdentityFormatter.short(keyPackage.eventIdHex)) },
                    supportingContent = {
                        Text(
                            keyPackage.sourceRelays.joinToString(", "),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    },
                    trailingContent = {
                        IconButton(onClick = { confirmDelete = keyPackage }) {
                            Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.delete_key_package))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
    // The dialog is drawn outside the scaffold whenever confirmDelete holds a package; dismissing
    // just clears it.
    confirmDelete?.let { target ->
        ConfirmDialog(
            title = stringResource(R.string.delete_key_package),
            message = stringResource(R.string.delete_key_package_question) + "\n\n" + stringResource(R.string.delete_key_package_help),
            confirmLabel = stringResource(R.string.delete),
            onConfirm = {
                confirmDelete = null
                scope.launch {
                    // confirmDelete is already cleared above, so the dialog closes at once; the
                    // list reloads only when deleteKeyPackage returns true and otherwise stays as
                    // it was.
                    if (appState.deleteKeyPackage(target.eventIdHex)) reload++
                }
            },
            onDismiss = { confirmDelete = null },
            destructive = true,
        )
    }
}
