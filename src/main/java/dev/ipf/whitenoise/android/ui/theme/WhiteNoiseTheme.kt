package dev.ipf.whitenoise.android.ui.theme

import android.content.res.Configuration
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import dev.ipf.whitenoise.android.state.ThemeMode
import dev.ipf.whitenoise.android.ui.settings.rememberFontScale

/**
 * The Material3 baseline scheme, used for Light and for System when the device is not in night
 * mode.
 */
private val LightColors = lightColorScheme()

private val DarkColors = darkColorScheme()

/**
 * Dark colours on true black: background and the low surface containers are black, so AMOLED
 * pixels stay off; surfaces are told apart by outlines ([amoledSurfaceBorder]) instead.
 */
private val AmoledColors = darkColorScheme(
    background = Color.Black,
    surface = Color.Black,
    surfaceContainerLowest = Color.Black,
    surfaceContainerLow = Color.Black,
    surfaceContainer = Color.Black,
)

/** The colour scheme for [themeMode]; System follows [systemDark]. */
internal fun whiteNoiseColorScheme(themeMode: ThemeMode, systemDark: Boolean): ColorScheme = when (themeMode) {
    ThemeMode.Light -> LightColors
    ThemeMode.Dark -> DarkColors
    ThemeMode.Amoled -> AmoledColors
    // System never picks the AMOLED scheme: a dark device gets the ordinary dark colours.
    ThemeMode.System -> if (systemDark) DarkColors else LightColors
}

/**
 * The app's Material3 theme: colours by the theme setting, Manrope type, and
 * [LocalAmoledSurfaceTheme] for the AMOLED surface helpers.
 */
@Composable
fun WhiteNoiseTheme(
    themeMode: ThemeMode,
    content: @Composable () -> Unit,
) {
    // The device's night mode, read from the Android configuration as Android's
    // isSystemInDarkTheme does (the desktop one knows nothing of it).
    val uiMode = LocalContext.current.resources.configuration.uiMode
    // uiMode packs several fields, so the night bits must be masked out first. Only NIGHT_YES
    // counts as dark, so NIGHT_UNDEFINED is treated as light.
    val systemDark = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    val colorScheme = whiteNoiseColorScheme(themeMode, systemDark)
    val fontFamily = rememberManropeFontFamily()
    // Keyed on the remembered family, so the fifteen style copies are built once rather than on
    // every recomposition.
    val typography = remember(fontFamily) { whiteNoiseTypography(fontFamily) }
    // The text scale chosen in settings applies over the system's own.
    val density = LocalDensity.current
    val textScale = rememberFontScale()
    // Both locals wrap MaterialTheme, so everything in content sees the AMOLED flag and the scaled
    // text.
    CompositionLocalProvider(
        LocalAmoledSurfaceTheme provides (themeMode == ThemeMode.Amoled),
        LocalDensity provides Density(density.density, density.fontScale * textScale),
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = typography,
            content = content,
        )
    }
}
