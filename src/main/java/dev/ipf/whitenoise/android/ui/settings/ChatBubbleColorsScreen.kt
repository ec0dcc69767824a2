/*
 * Renders the settings screen where the user picks chat bubble background colors for their own and
 * for other people's messages. When groupIdHex is null, reads and writes go to the global colors
 * of the current bubble theme; otherwise they go to the per-chat colors of that group. The screen
 * resolves the theme first, then shows a preview built by the shared bubble presentation resolver,
 * then two TonalSwatchPicker instances and a reset button. Every read passes through selectedColor
 * or effectiveColor, and every write passes through updateColor, so the scope choice lives in
 * those three helpers. Colors travel as ARGB values held in Long, masked to the low 32 bits.
 */
package dev.ipf.whitenoise.android.ui.settings

import androidx.annotation.StringRes
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import dev.ipf.whitenoise.android.R
import dev.ipf.whitenoise.android.state.BubbleSide
import dev.ipf.whitenoise.android.state.BubbleTheme
import dev.ipf.whitenoise.android.state.WhiteNoiseAppState
import dev.ipf.whitenoise.android.state.parseOpaqueColorHex
import dev.ipf.whitenoise.android.state.readableTextArgb
import dev.ipf.whitenoise.android.state.tonalBubbleColorPresets
import dev.ipf.whitenoise.android.ui.common.SectionCard
import dev.ipf.whitenoise.android.ui.conversation.messages.BubblePresentation
import dev.ipf.whitenoise.android.ui.conversation.messages.BubblePresentationTokens
import dev.ipf.whitenoise.android.ui.conversation.messages.colorFromArgb
import dev.ipf.whitenoise.android.ui.conversation.messages.resolveBubblePresentationArgb

import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatBubbleColorsScreen(
    appState: WhiteNoiseAppState,
    onBack: () -> Unit,
    groupIdHex: String? = null,
) {
    // The theme comes from both the app's theme mode and the system dark flag, and every global
    // read and write below is keyed by it, so toggling system dark mode can show a different set
    // of stored global colors.
    val bubbleTheme = BubbleTheme.resolve(appState.themeMode, isSystemInDarkTheme())
    // Keys the pickers' saved UI state so the global picker and each chat's picker keep separate
    // expanded and hex-draft state; the "chat:" prefix means a group id can never produce the key
    // "global".
    val pickerScopeKey = groupIdHex?.let { "chat:$it" } ?: "global"
    val scopeSubtitle = stringResource(
        if (groupIdHex == null) R.string.chat_bubble_colors_global_subtitle
        else R.string.chat_bubble_colors_chat_subtitle,
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.chat_bubble_colors)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Text(
                    scopeSubtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            item {
                SectionCard(stringResource(R.string.bubble_color_preview)) {
                    Text(
                        text = stringResource(
                            R.string.bubble_color_current_theme,
                            stringResource(bubbleTheme.labelRes),
                        ),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The preview uses the effective color reported by the app state, while the
                    // pickers below highlight only the value stored for this exact scope; in chat
                    // scope the two can differ.
                    BubbleColorPreview(
                        mineOverrideArgb = effectiveColor(groupIdHex, appState, bubbleTheme, BubbleSide.Mine),
                        otherOverrideArgb = effectiveColor(groupIdHex, appState, bubbleTheme, BubbleSide.Other),
                        amoled = bubbleTheme == BubbleTheme.Amoled,
                    )
                }
            }

            item {
                SectionCard(stringResource(R.string.bubble_my_messages)) {
                    // Tapping a preset or applying a custom color writes straight through
                    // updateColor with no confirmation step; the same scopeKey is shared with the
                    // other picker, but side keeps their saved state apart.
                    TonalSwatchPicker(
                        selectedArgb = selectedColor(groupIdHex, appState, bubbleTheme, BubbleSide.Mine),
                        onColorSelected = { updateColor(groupIdHex, appState, bubbleTheme, BubbleSide.Mine, it) },
                        scopeKey = pickerScopeKey,
                        theme = bubbleTheme,
                        side = BubbleSide.Mine,
                    )
                }
            }

            item {
                SectionCard(stringResource(R.string.bubble_other_messages)) {
                    TonalSwatchPicker(
                        selectedArgb = selectedColor(groupIdHex, appState, bubbleTheme, BubbleSide.Other),
                        onColorSelected = { updateColor(groupIdHex, appState, bubbleTheme, BubbleSide.Other, it) },
                        scopeKey = pickerScopeKey,
                        theme = bubbleTheme,
                        side = BubbleSide.Other,
                    )
                }
            }

            item {
                // Reset writes null for both sides in the current scope; in global scope the call
                // is also keyed by the current bubbleTheme.
                TextButton(
                    onClick = {
                        updateColor(groupIdHex, appState, bubbleTheme, BubbleSide.Mine, null)
                        updateColor(groupIdHex, appState, bubbleTheme, BubbleSide.Other, null)
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.reset_to_default))
                }
            }
        }
    }
}

/**
 * Returns the raw stored value for the scope, which the picker uses to decide which swatch looks
 * selected; the chat branch takes no theme, so bubbleTheme only matters globally.
 */
private fun selectedColor(
    groupIdHex: String?,
    appState: WhiteNoiseAppState,
    bubbleTheme: BubbleTheme,
    side: BubbleSide,
): Long? {
    return if (groupIdHex == null) appState.globalBubbleColorArgb(bubbleTheme, side)
    else appState.chatBubbleColorArgb(groupIdHex, side)
}

/**
 * Same routing as selectedColor, but the chat branch asks for the effective color, which takes the
 * theme as well as the group.
 */
private fun effectiveColor(
    groupIdHex: String?,
    appState: WhiteNoiseAppState,
    bubbleTheme: BubbleTheme,
    side: BubbleSide,
): Long? {
    return if (groupIdHex == null) appState.globalBubbleColorArgb(bubbleTheme, side)
    else appState.effectiveBubbleColorArgb(bubbleTheme, side, groupIdHex)
}

/**
 * A null argb clears the stored color; per-chat writes are not keyed by theme, unlike global
 * writes.
 */
private fun updateColor(
    groupIdHex: String?,
    appState: WhiteNoiseAppState,
    bubbleTheme: BubbleTheme,
    side: BubbleSide,
    argb: Long?,
) {
    if (groupIdHex == null) {
        appState.updateGlobalBubbleColor(bubbleTheme, side, argb)
    } else {
        appState.updateChatBubbleColor(groupIdHex, side, argb)
    }
}

/**
 * The when is exhaustive without an else, so adding a BubbleTheme value stops this from compiling
 * until a label is mapped.
 */
private val BubbleTheme.labelRes: Int
    @StringRes get() = when (this) {
        BubbleTheme.Light -> R.string.theme_light
        BubbleTheme.Dark -> R.string.theme_dark
        BubbleTheme.Amoled -> R.string.theme_amoled
    }

@Composable
private fun BubbleColorPreview(
    mineOverrideArgb: Long?,
    otherOverrideArgb: Long?,
    amoled: Boolean,
) {
    val scheme = MaterialTheme.colorScheme
    // toArgb returns an Int; an opaque color has the sign bit set, so toLong sign-extends it, and
    // the mask keeps only the low 32 bits. For example, white is -1 as Int, -1 as Long, and
    // 0xFFFFFFFF after the mask.
    val tokens = BubblePresentationTokens(
        errorBackgroundArgb = scheme.errorContainer.toArgb().toLong() and 0xFFFFFFFFL,
        errorContentArgb = scheme.onErrorContainer.toArgb().toLong() and 0xFFFFFFFFL,
        surfaceBackgroundArgb = scheme.surfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
        surfaceContentArgb = scheme.onSurfaceVariant.toArgb().toLong() and 0xFFFFFFFFL,
        mineBackgroundArgb = scheme.primaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
        mineContentArgb = scheme.onPrimaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
        mentionAccentArgb = scheme.primary.toArgb().toLong() and 0xFFFFFFFFL,
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Both preview bubbles pass invalidated and deleted as false, so they show the normal
        // message state; the override for each side is passed as customArgb exactly as read,
        // including null.
        PreviewBubble(
            text = stringResource(R.string.bubble_preview_other),
            mine = false,
            presentation = resolveBubblePresentationArgb(
                invalidated = false,
                deleted = false,
                amoled = amoled,
                mine = false,
                customArgb = otherOverrideArgb,
                tokens = tokens,
            ),
        )
        PreviewBubble(
            text = stringResource(R.string.bubble_preview_mine),
            mine = true,
            presentation = resolveBubblePresentationArgb(
                invalidated = false,
                deleted = false,
                amoled = amoled,
                mine = true,
                customArgb = mineOverrideArgb,
                tokens = tokens,
            ),
        )
    }
}

@Composable
private fun PreviewBubble(
    text: String,
    mine: Boolean,
    presentation: BubblePresentation,
) {
    // The full-width Box lets the bubble sit at the end for the user's own messages and at the
    // start for others, mirroring the conversation layout.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier.align(if (mine) Alignment.CenterEnd else Alignment.CenterStart),
            shape = RoundedCornerShape(18.dp),
            color = colorFromArgb(presentation.backgroundArgb),
            contentColor = colorFromArgb(presentation.contentArgb),
        ) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TonalSwatchPicker(
    selectedArgb: Long?,
    onColorSelected: (Long) -> Unit,
    scopeKey: String,
    theme: BubbleTheme,
    side: BubbleSide,
) {
    val scheme = MaterialTheme.colorScheme
    // The presets are derived from the Material container colors and recomputed only when the
    // color scheme object changes, such as on a theme switch.
    val presets = remember(scheme) {
        tonalBubbleColorPresets(
            mine = scheme.primaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
            other = scheme.secondaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
            received = scheme.tertiaryContainer.toArgb().toLong() and 0xFFFFFFFFL,
            destructive = scheme.errorContainer.toArgb().toLong() and 0xFFFFFFFFL,
            agent = scheme.inversePrimary.toArgb().toLong() and 0xFFFFFFFFL,
            onFixed = scheme.surface.toArgb().toLong() and 0xFFFFFFFFL,
        )
    }
    // Because the state is keyed by scope, theme and side, changing any of them resets the custom
    // panel to collapsed.
    var customExpanded by rememberSaveable(scopeKey, theme, side) { mutableStateOf(false) }
    // The state is also keyed by selectedArgb, so any new selection discards an unsaved draft and
    // refills the field. The format masks off alpha, so 0xFF1E88E5 becomes "#1E88E5", and a null
    // selection gives an empty field.
    var customHex by rememberSaveable(scopeKey, theme, side, selectedArgb) {
        mutableStateOf(
            selectedArgb?.let { String.format(Locale.ROOT, "#%06X", it and 0xFFFFFF) }.orEmpty(),
        )
    }
    // The first value is null when the draft does not parse. The second also requires
    // readableTextArgb to return a content color, and it is the only value that can be applied.
    val parsedCustom = parseOpaqueColorHex(customHex)
    val contrastSafeCustom = parsedCustom?.takeIf { readableTextArgb(it) != null }
    // The description is read here because stringResource must be called in composition, and the
    // semantics block below is not a composable scope.
    val moreColorsDescription = stringResource(R.string.more_colors)

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            presets.forEach { preset ->
                val preselected = selectedArgb == preset
                // The spoken label is the RGB hex of the preset; Locale.ROOT keeps the hex digits
                // independent of the device locale.
                val contentDescription = stringResource(
                    R.string.bubble_color_swatch_content_description,
                    String.format(Locale.ROOT, "#%06X", preset and 0xFFFFFF),
                )
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .border(
                            width = if (preselected) 3.dp else 1.dp,
                            color = if (preselected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
                            shape = CircleShape,
                        )
                        .clickable { onColorSelected(preset) }
                        .semantics {
                            // The RadioButton role plus the selected flag let accessibility
                            // services announce the swatches as a single-choice set.
                            role = Role.RadioButton
                            selected = preselected
                            this.contentDescription = contentDescription
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The inner inset grows from 3 to 5 dp when the swatch is selected, so the
                    // thicker 3 dp border does not cover the color.
                    Surface(
                        modifier = Modifier
                            .matchParentSize()
                            .padding(if (preselected) 5.dp else 3.dp),
                        shape = CircleShape,
                        color = colorFromArgb(preset),
                    ) {}
                }
            }

            // The custom circle counts as selected only for a stored color that matches no preset;
            // with no stored color, neither a preset nor the custom circle is marked.
            val customActive = selectedArgb != null && selectedArgb !in presets
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .border(
                        width = if (customActive) 3.dp else 1.dp,
                        color = if (customActive) scheme.onSurface else scheme.outline,
                        shape = CircleShape,
                    )
                    .clickable { customExpanded = !customExpanded }
                    .semantics {
                        role = Role.Button
                        selected = customActive
                        contentDescription = moreColorsDescription
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The custom circle is filled with the stored color only while it is the active
                // selection; otherwise it shows the plain surface color.
                Surface(
                    modifier = Modifier
                        .matchParentSize()
                        .padding(if (customActive) 5.dp else 3.dp),
                    shape = CircleShape,
                    color = selectedArgb?.takeIf { customActive }?.let { colorFromArgb(it) }
                        ?: scheme.surface,
                    contentColor = selectedArgb?.let { readableTextArgb(it) }
                        ?.let { colorFromArgb(it) }
                        ?: scheme.onSurface,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(8.dp)
                            .size(20.dp),
                    )
                }
            }
        }

        if (customExpanded) {
            OutlinedTextField(
                value = customHex,
                onValueChange = { customHex = it.take(7) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.custom_hex_color)) },
                placeholder = { Text("#RRGGBB") },
                supportingText = {
                    if (parsedCustom == null && customHex.isNotBlank()) {
                        Text(stringResource(R.string.invalid_hex_color))
                    }
                },
                isError = customHex.isNotBlank() && contrastSafeCustom == null,
                singleLine = true,
            )
            // Apply stays disabled until the draft is both parsable and readable. Applying it
            // changes selectedArgb, which re-keys customHex and rewrites the field in canonical
            // uppercase form, while the panel stays open.
            Button(
                modifier = Modifier.align(Alignment.End),
                onClick = { contrastSafeCustom?.let(onColorSelected) },
                enabled = contrastSafeCustom != null,
            ) {
                Text(stringResource(R.string.apply_color))
            }
        }
    }
}
