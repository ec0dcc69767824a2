package dev.ipf.whitenoise.android.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Defaults to false, so any composable outside a provider gets the regular surfaces. A static
 * local recomposes the whole provided subtree when it changes, which suits a theme switch that
 * rarely flips.
 */
val LocalAmoledSurfaceTheme = staticCompositionLocalOf { false }

@Composable
fun isAmoledSurfaceTheme(): Boolean = LocalAmoledSurfaceTheme.current

/**
 * Returns an accent color for direction distinction on AMOLED surfaces, or null
 * for non-AMOLED themes.
 */
@Composable
fun amoledDirectionalAccentColor(mine: Boolean): Color? {
    if (!isAmoledSurfaceTheme()) return null
    // The sender's own side uses the primary color, the other side a 70% onSurface, so both stay
    // visible against black.
    return if (mine) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
}

/** Returns an outline BorderStroke of [width] when AMOLED is active, null otherwise. */
@Composable
fun amoledSurfaceBorderStroke(width: Dp = 1.dp): BorderStroke? =
    if (isAmoledSurfaceTheme()) BorderStroke(width, MaterialTheme.colorScheme.outlineVariant)
    else null

/** Applies a shape-matching border when AMOLED is active. */
@Composable
fun Modifier.amoledSurfaceBorder(shape: Shape, width: Dp = 1.dp): Modifier {
    val stroke = amoledSurfaceBorderStroke(width)
    // Without AMOLED the modifier comes back unchanged, so callers can chain it on every theme.
    return if (stroke != null) this.border(stroke, shape) else this
}

/** Returns black for AMOLED sheets, default container color otherwise. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun amoledSheetContainerColor(): Color =
    if (isAmoledSurfaceTheme()) Color.Black else BottomSheetDefaults.ContainerColor
