/*
 * Builds the appearance settings screen and the font size screen, plus the helpers that store
 * their choices. Theme and Enter key choices are written straight into the shared app state. The
 * language goes to the platform's per-app locale, and the text scale goes into a private
 * preferences file. rememberFontScale reads that file and listens for changes, so a scale saved by
 * FontSizeSettingsScreen reaches whoever calls rememberFontScale with no direct link between the
 * two. Each screen keeps a local copy of the value it changes and updates that copy after writing.
 */
package dev.ipf.whitenoise.android.ui.settings

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.os.LocaleList
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.EnterKeyBehavior
import dev.ipf.whitenoise.android.state.ThemeMode
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.ui.common.SectionCard
import dev.ipf.whitenoise.android.ui.navigation.SettingsDetail

// The languages the app offers; the empty tag follows the device language.
private val LanguageOptions = listOf(
    LanguageOption("", R.string.language_system),
    LanguageOption("en", R.string.language_english),
    LanguageOption("de", R.string.language_german),
    LanguageOption("es", R.string.language_spanish),
    LanguageOption("fr", R.string.language_french),
    LanguageOption("it", R.string.language_italian),
    LanguageOption("pt", R.string.language_portuguese),
    LanguageOption("ru", R.string.language_russian),
    LanguageOption("tr", R.string.language_turkish),
    LanguageOption("zh-Hans", R.string.language_chinese_simplified),
    LanguageOption("zh-Hant", R.string.language_chinese_traditional),
)

/** The per-app language tag set through the platform ("" when it follows the device). */
internal fun appLanguageTag(context: Context): String =
    context.getSystemService(LocaleManager::class.java)?.applicationLocales?.toLanguageTags().orEmpty()

/** Sets the per-app language; the platform recreates the activities in it. */
internal fun setAppLanguageTag(context: Context, tag: String) {
    // An empty tag becomes the empty list, which removes the per-app locale so the device language
    // applies again; any other tag becomes a one-item list. When the service lookup returns null,
    // the assignment is skipped and nothing changes.
    context.getSystemService(LocaleManager::class.java)?.applicationLocales =
        if (tag.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
}

/** Theme, language, the Enter key, and links to bubble colours and font size. */
@Composable
internal fun AppearanceSettingsScreen(
    appState: WhiteNoiseAppState,
    onBack: () -> Unit,
    onNavigateDetail: (SettingsDetail?) -> Unit,
) {
    val context = LocalContext.current
    // Read once when the screen first composes; the platform value is not observed, so the click
    // handler below updates this copy itself. If the platform holds several locales, the tags are
    // joined with commas, match no option, and no language row is marked.
    var languageTag by remember { mutableStateOf(appLanguageTag(context)) }
    SettingsDetailScaffold(R.string.appearance, onBack) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState())) {
            SectionCard(title = stringResource(R.string.theme)) {
                val themes = listOf(
                    ThemeMode.System to R.string.theme_system,
                    ThemeMode.Light to R.string.theme_light,
                    ThemeMode.Dark to R.string.theme_dark,
                    ThemeMode.Amoled to R.string.theme_amoled,
                )
                // A row is marked only when its mode equals appState.themeMode; tapping it assigns
                // that mode, and this screen stores nothing itself.
                themes.forEach { (mode, labelRes) ->
                    RadioRow(stringResource(labelRes), appState.themeMode == mode) { appState.themeMode = mode }
                }
            }
            SectionCard(title = stringResource(R.string.language)) {
                LanguageOptions.forEach { option ->
                    RadioRow(stringResource(option.labelRes), languageTag == option.tag) {
                        // The platform change comes first; the local copy is set afterwards so the
                        // marked row moves even before any recreation. Tapping the already marked
                        // row sets the same tag again.
                        setAppLanguageTag(context, option.tag)
                        languageTag = option.tag
                    }
                }
            }
            // Two rows over one field: selecting either writes its value to
            // appState.enterKeyBehavior.
            SectionCard(title = stringResource(R.string.enter_key_behavior_title)) {
                RadioRow(
                    stringResource(R.string.enter_key_behavior_send),
                    appState.enterKeyBehavior == EnterKeyBehavior.SendMessage,
                ) { appState.enterKeyBehavior = EnterKeyBehavior.SendMessage }
                RadioRow(
                    stringResource(R.string.enter_key_behavior_newline),
                    appState.enterKeyBehavior == EnterKeyBehavior.NewLine,
                ) { appState.enterKeyBehavior = EnterKeyBehavior.NewLine }
            }
            // Tapping only reports the chosen detail through onNavigateDetail; moving to that
            // screen is up to the caller, and the font size item below works the same way.
            ListItem(
                headlineContent = { Text(stringResource(R.string.chat_bubble_colors)) },
                supportingContent = { Text(stringResource(R.string.chat_bubble_colors_global_subtitle)) },
                modifier = Modifier.clickable { onNavigateDetail(SettingsDetail.ChatBubbleColors) },
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.font_size)) },
                supportingContent = { Text(stringResource(R.string.font_size_settings_subtitle)) },
                modifier = Modifier.clickable { onNavigateDetail(SettingsDetail.FontSize) },
            )
        }
    }
}

/** A selectable row with a radio button; the whole row takes the tap. */
@Composable
internal fun RadioRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The row and the button both call onSelect, so a tap on either one selects. onSelect also
    // runs when the row is already selected, so callers must accept repeated calls.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}

// The text scales offered, with their labels; 1.0 is the default.
private val FontScales = listOf(
    0.85f to R.string.font_scale_small,
    1.0f to R.string.font_scale_default,
    1.15f to R.string.font_scale_large,
    1.3f to R.string.font_scale_extra_large,
)

/**
 * This file name and key are shared by fontScale, setFontScale and the listener in
 * rememberFontScale; if either changes, previously saved scales are no longer read.
 */
private const val PREFS_FONT_SCALE = "font_scale"
private const val KEY_FONT_SCALE = "scale"

/** The chosen text scale (1.0 when none was chosen). */
internal fun fontScale(context: Context): Float =
    context.getSharedPreferences(PREFS_FONT_SCALE, Context.MODE_PRIVATE).getFloat(KEY_FONT_SCALE, 1.0f)

internal fun setFontScale(context: Context, scale: Float) {
    // apply() updates the in-memory preferences at once, writes to disk in the background and
    // notifies change listeners, which is how rememberFontScale picks up the new value. The scale
    // is stored as given, with no range check.
    context.getSharedPreferences(PREFS_FONT_SCALE, Context.MODE_PRIVATE).edit().putFloat(KEY_FONT_SCALE, scale).apply()
}

/** The chosen text scale as state, re-read whenever it is saved, so the root applies a new choice at once. */
@Composable
internal fun rememberFontScale(): Float {
    val context = LocalContext.current
    // Seeded from the file so the first frame already has the saved scale, for example 1.0 when
    // nothing is stored.
    var scale by remember { mutableFloatStateOf(fontScale(context)) }
    // Keyed on the context: a new context unregisters the old listener and registers a fresh one.
    DisposableEffect(context) {
        val prefs = context.getSharedPreferences(PREFS_FONT_SCALE, Context.MODE_PRIVATE)
        // A change to any key in this file rereads the scale; which key changed is ignored.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> scale = fontScale(context) }
        // The preferences hold their listeners only weakly; the onDispose lambda keeps a strong
        // reference, so the listener stays alive until it is unregistered.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering when the composable leaves stops updates to state that is no longer in
        // use.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    return scale
}

/** Text size of messages, with a preview of an incoming and an outgoing bubble at that size. */
@Composable
internal fun FontSizeSettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // A local copy used only to mark the rows, read once; the click handler sets it instead of
    // observing the file.
    var scale by remember { mutableStateOf(fontScale(context)) }
    SettingsDetailScaffold(R.string.font_size, onBack) { modifier ->
        Column(modifier.verticalScroll(rememberScrollState())) {
            Text(
                stringResource(R.string.font_size_description),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            SectionCard(title = stringResource(R.string.font_size)) {
                // Exact float equality works because the saved value is the same literal read back
                // unchanged. For example, a stored 1.15 marks the large row, while a stored value
                // not in the list marks none.
                FontScales.forEach { (value, labelRes) ->
                    RadioRow(stringResource(labelRes), scale == value) {
                        // Saving fires the listener in rememberFontScale; the local copy is set
                        // afterwards for this screen's own rows.
                        setFontScale(context, value)
                        scale = value
                    }
                }
            }
            SectionCard(title = stringResource(R.string.font_size_preview_title)) {
                // The root applies the chosen scale to all text, this preview included.
                val style = MaterialTheme.typography.bodyLarge
                // The incoming bubble uses the variant surface at the start edge; the outgoing one
                // below uses primaryContainer and is aligned to the end, so the preview shows both
                // sides of a conversation.
                Surface(color = MaterialTheme.colorScheme.surfaceVariant, shape = MaterialTheme.shapes.large) {
                    Text(stringResource(R.string.font_size_preview_incoming), style = style, modifier = Modifier.padding(12.dp))
                }
                Surface(
                    color = MaterialTheme.colorScheme.primaryContainer,
                    shape = MaterialTheme.shapes.large,
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text(stringResource(R.string.font_size_preview_outgoing), style = style, modifier = Modifier.padding(12.dp))
                }
            }
        }
    }
}
