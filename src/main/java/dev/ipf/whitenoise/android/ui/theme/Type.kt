/*
 * Builds the app's typography. A remembered Manrope family is built from three bundled weights,
 * and the Material3 type scale takes its fifteen default styles with only the font family
 * replaced. Sizes, weights, line heights and letter spacing therefore stay Material's own.
 */
package dev.ipf.whitenoise.android.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import dev.ipf.whitenoise.android.R

/**
 * Manrope in the three bundled weights, from the app's font resources. Regular text (400)
 * resolves to Medium, the nearest bundled weight.
 */
@Composable
internal fun rememberManropeFontFamily(): FontFamily = remember {
    // remember without keys builds the family once and keeps it for as long as this call site
    // stays in composition.
    FontFamily(
        Font(R.font.manrope_medium, FontWeight.Medium),
        Font(R.font.manrope_semibold, FontWeight.SemiBold),
        Font(R.font.manrope_bold, FontWeight.Bold),
    )
}

/** The Material3 type scale with every style set in [fontFamily]. */
internal fun whiteNoiseTypography(fontFamily: FontFamily): Typography {
    // The default Material3 scale supplies every metric; the code below overwrites only
    // fontFamily.
    val base = Typography()
    // This local extension is applied to every one of the fifteen styles. copy keeps all other
    // fields of the TextStyle unchanged.
    fun TextStyle.inFamily() = copy(fontFamily = fontFamily)
    return Typography(
        displayLarge = base.displayLarge.inFamily(),
        displayMedium = base.displayMedium.inFamily(),
        displaySmall = base.displaySmall.inFamily(),
        headlineLarge = base.headlineLarge.inFamily(),
        headlineMedium = base.headlineMedium.inFamily(),
        headlineSmall = base.headlineSmall.inFamily(),
        titleLarge = base.titleLarge.inFamily(),
        titleMedium = base.titleMedium.inFamily(),
        titleSmall = base.titleSmall.inFamily(),
        bodyLarge = base.bodyLarge.inFamily(),
        bodyMedium = base.bodyMedium.inFamily(),
        bodySmall = base.bodySmall.inFamily(),
        labelLarge = base.labelLarge.inFamily(),
        labelMedium = base.labelMedium.inFamily(),
        labelSmall = base.labelSmall.inFamily(),
    )
}
