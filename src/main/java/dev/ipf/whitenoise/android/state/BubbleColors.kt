package dev.ipf.whitenoise.android.state

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Parses "#RRGGBB" (the "#" is optional) into an opaque ARGB value; anything else, including
 * colours with an alpha part, gives null.
 */
fun parseOpaqueColorHex(text: String): Long? {
    val hex = text.trim().removePrefix("#")
    // Three-digit and eight-digit forms are rejected. Hex digits may be upper or lower case.
    if (hex.length != 6 || hex.any { it.digitToIntOrNull(16) == null }) return null
    // For example, "#1A2B3C" gives 0xFF1A2B3C.
    return 0xFF000000L or hex.toLong(16)
}

/**
 * The text colour (opaque black or white) that reads on a background of [backgroundArgb] with a
 * contrast ratio of at least 7 (WCAG AAA for body text), preferring the higher contrast; null when
 * neither does, as for mid tones such as pure red or mid grey.
 */
fun readableTextArgb(backgroundArgb: Long): Long? {
    val background = relativeLuminance(backgroundArgb)
    val onWhite = contrastRatio(1.0, background)
    val onBlack = contrastRatio(0.0, background)
    // On a tie, white is chosen.
    val best = if (onWhite >= onBlack) WHITE_ARGB to onWhite else BLACK_ARGB to onBlack
    return best.first.takeIf { best.second >= MIN_TEXT_CONTRAST }
}

/**
 * Swatches offered for bubble colours, taken from the theme's tonal roles: each given colour made
 * opaque, without duplicates and without colours no text can be read on.
 */
fun tonalBubbleColorPresets(
    mine: Long,
    other: Long,
    received: Long,
    destructive: Long,
    agent: Long,
    onFixed: Long,
): List<Long> =
    listOf(mine, other, received, destructive, agent, onFixed)
        .map { it or 0xFF000000L }
        .distinct()
        .filter { readableTextArgb(it) != null }

private const val WHITE_ARGB = 0xFFFFFFFFL
private const val BLACK_ARGB = 0xFF000000L
private const val MIN_TEXT_CONTRAST = 7.0

// sRGB relative luminance, as WCAG defines it.
private fun relativeLuminance(argb: Long): Double {
    fun channel(shift: Int): Double {
        val c = ((argb shr shift) and 0xFF) / 255.0
        // 0.03928 is the linear-segment threshold of the sRGB transfer curve.
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }
    return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
}

/**
 * White on black gives (1 + 0.05) / (0 + 0.05) = 21. Mid grey 0x808080 (luminance about 0.216)
 * gives 3.95 against white and 5.32 against black, so neither reaches 7.
 */
private fun contrastRatio(a: Double, b: Double): Double = (max(a, b) + 0.05) / (min(a, b) + 0.05)
